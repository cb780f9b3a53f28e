/*
 * Builds the JSON request bodies for the account and host calls. Each method makes a fresh
 * JSONObject, sets "InstID" from AuthHelper's install id, and then adds fields either from its
 * arguments or from the User held by the instance. Host, account and session calls also add the
 * stored cookie from AuthHelper. Login, verification, password reset, registration and
 * registration verification do not. A JSONException is printed and swallowed, so a method still
 * returns whatever was put before the failure.
 */
package camera.control;

import net.zalvelix.signin.model.User;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.AuthHelper;

public
class AuthRequestBuilder {
    /**
     * Read only by buildLogin, buildSendVerification, buildRegister and buildRegisterVerify, at
     * call time; the other builders ignore it. A null user makes those four throw
     * NullPointerException, which the JSONException handlers do not catch.
     */
    User user;

    public
    AuthRequestBuilder(User user) {
        this.user = user;
    }

    /**
     * Holds only install id and cookie, the same shape as buildGetHost and buildRefreshCookie, so
     * these three bodies cannot be told apart by content.
     */
    JSONObject buildDeleteUser() {
        JSONObject json = new JSONObject();
        try {
            // put returns the same object, so the chain fills one map. In org.json a null value
            // removes the key, so a null cookie leaves the body without "cookie".
            json.put("InstID", AuthHelper.getInstallId()).put("cookie", AuthHelper.getCookie());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Produces exactly the same keys as buildDiscardHost, buildQueryPrivilege and
     * buildGetAuthedUser.
     */
    JSONObject buildDelHost(String hostType, String hostID) {
        JSONObject json = new JSONObject();
        try {
            json.put("InstID", AuthHelper.getInstallId()).put("cookie", AuthHelper.getCookie()).put("hostType", hostType).put("hostID", hostID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    JSONObject buildDiscardHost(String hostType, String hostID) {
        JSONObject json = new JSONObject();
        try {
            json.put("InstID", AuthHelper.getInstallId()).put("cookie", AuthHelper.getCookie()).put("hostType", hostType).put("hostID", hostID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    JSONObject buildEditHost(String hostType, String hostID, String hostName, String hostPassword, int hostChannel) {
        JSONObject json = new JSONObject();
        try {
            // hostChannel is put as an int and serialises as a JSON number, e.g. 3 rather than
            // "3".
            json.put("InstID", AuthHelper.getInstallId()).put("cookie", AuthHelper.getCookie()).put("hostType", hostType).put("hostID", hostID).put("hostName", hostName).put("hostPassword", hostPassword).put("hostChannel", hostChannel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    JSONObject buildGetHost() {
        JSONObject json = new JSONObject();
        try {
            json.put("InstID", AuthHelper.getInstallId()).put("cookie", AuthHelper.getCookie());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    JSONObject buildLogin() {
        JSONObject json = new JSONObject();
        try {
            // No cookie is added here, unlike the host operations.
            json.put("InstID", AuthHelper.getInstallId());
            json.put("mobile", this.user.getMobile());
            json.put("password", this.user.getPasswd());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Same seven keys and order as buildEditHost.
     */
    JSONObject buildNewHost(String hostType, String hostID, String hostName, String hostPassword, int hostChannel) {
        JSONObject json = new JSONObject();
        try {
            json.put("InstID", AuthHelper.getInstallId()).put("cookie", AuthHelper.getCookie()).put("hostType", hostType).put("hostID", hostID).put("hostName", hostName).put("hostPassword", hostPassword).put("hostChannel", hostChannel);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    JSONObject buildNewIdle(String hostType, String hostID, String hostName, String hostPassword) {
        JSONObject json = new JSONObject();
        try {
            // Same as buildNewHost without the "hostChannel" key.
            json.put("InstID", AuthHelper.getInstallId()).put("cookie", AuthHelper.getCookie()).put("hostType", hostType).put("hostID", hostID).put("hostName", hostName).put("hostPassword", hostPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    JSONObject buildPushStatus(String deviceId) {
        JSONObject json = new JSONObject();
        try {
            // The device id goes under the upper-case key "DID".
            json.put("InstID", AuthHelper.getInstallId()).put("cookie", AuthHelper.getCookie()).put("DID", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    JSONObject buildQueryPrivilege(String hostType, String hostID) {
        JSONObject json = new JSONObject();
        try {
            json.put("InstID", AuthHelper.getInstallId()).put("cookie", AuthHelper.getCookie()).put("hostType", hostType).put("hostID", hostID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    JSONObject buildRefreshCookie() {
        JSONObject json = new JSONObject();
        try {
            json.put("InstID", AuthHelper.getInstallId()).put("cookie", AuthHelper.getCookie());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    JSONObject buildSendVerification() {
        JSONObject json = new JSONObject();
        try {
            json.put("InstID", AuthHelper.getInstallId());
            // Only the user's mobile is sent with the install id.
            json.put("mobile", this.user.getMobile());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    JSONObject buildResetPassword(String mobile) {
        JSONObject json = new JSONObject();
        try {
            json.put("InstID", AuthHelper.getInstallId());
            // Mobile comes from the argument, not from user, so this works even when the User has
            // no mobile set.
            json.put("mobile", mobile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    JSONObject buildChangePassword(String oldPassword, String newPassword) {
        JSONObject json = new JSONObject();
        try {
            // Only the two passwords are sent. No confirmation value is part of this body.
            json.put("InstID", AuthHelper.getInstallId()).put("cookie", AuthHelper.getCookie()).put("oldPassword", oldPassword).put("newPassword", newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    JSONObject buildRegister() {
        JSONObject json = new JSONObject();
        try {
            // Seven keys, with the country code under "mobileCC". The User must already hold these
            // values, since they are read when this runs.
            json.put("InstID", AuthHelper.getInstallId());
            json.put("email", this.user.getEmail());
            json.put("password", this.user.getPasswd());
            json.put("fullname", this.user.getFullName());
            json.put("mobile", this.user.getMobile());
            json.put("mobileCC", this.user.getMobileCc());
            json.put("address", this.user.getAddress());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    JSONObject buildGetAuthedUser(String hostType, String hostID) {
        JSONObject json = new JSONObject();
        try {
            json.put("InstID", AuthHelper.getInstallId()).put("cookie", AuthHelper.getCookie()).put("hostType", hostType).put("hostID", hostID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    JSONObject buildRegisterVerify(String verificationCode, String token) {
        JSONObject json = new JSONObject();
        try {
            // The mobile comes from the stored User, while code and token come from the arguments.
            json.put("InstID", AuthHelper.getInstallId()).put("mobile", this.user.getMobile()).put("code", verificationCode).put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    JSONObject buildGrantUser(String mobile, String hostType, String hostID, int privilege, String selfMobile) {
        JSONObject json = new JSONObject();
        try {
            // The value passed as selfMobile is stored under "password", and the mobile argument
            // goes under "toMobile". For example, buildGrantUser("a", "t", "h", 2, "s") gives
            // password "s", toMobile "a" and privilege 2.
            json.put("InstID", AuthHelper.getInstallId()).put("cookie", AuthHelper.getCookie()).put("password", selfMobile).put("hostType", hostType).put("hostID", hostID).put("toMobile", mobile).put("privilege", privilege);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
