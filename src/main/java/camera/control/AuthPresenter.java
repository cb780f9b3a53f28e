/*
 * Declares the calls a caller makes for account and host management: login and logout,
 * registration with a verification step, password reset and change, adding, editing, discarding
 * and deleting hosts, and granting or querying access on a host. It also stores session values
 * such as cookie, phone, country code, password and login status. Every method except getInstallId
 * returns void, so none of them hands a result back directly to its caller.
 */
package camera.control;

public
interface AuthPresenter {

    void addHost(String hostType, String hostId, String hostName, String hostPassword, int channel);

    void deleteUser();

    /**
     * Takes both password and confirmPassword plus a pushId, while the request body built for
     * registration carries only fields read from the User.
     */
    void register(String mobile, String fullName, String password, String confirmPassword, String email,
                  String mobileCountryCode, String address, String pushId);

    void refreshCookie();

    void discardHost(String hostType, String hostId);

    void requestVerification();

    void addIdleHost(String hostType, String hostId, String hostName, String hostPassword);

    void getHosts();

    void persistUser();

    void resetPassword(String mobile);

    void changePassword(String oldPassword, String newPassword, String confirmPassword);

    void login(String mobile, String password);

    void savePhone(String phone);

    void logout();

    void saveCountryCode(String countryCode);

    void savePassword(String password);

    void getAuthedUser(String hostType, String hostId);

    void verifyRegistration(String verificationCode, String token);

    void deleteHost(String hostType, String hostId);

    void saveCookie(String cookie);

    void grantUser(String password, String authedUser, String hostType, String hostId, int privilege);

    void saveSession(String mobile, String mobileCountryCode, String gaeHash);

    void saveLoginStatus(int status);

    void editHost(String hostType, String hostId, String hostName, String hostPassword, int channel);

    void requestPushStatus(String did);

    void queryPrivilege(String hostType, String hostId);

    void reportStatus(int statusCode);

    /**
     * The only member that returns a value directly, the install id that the request builder puts
     * under "InstID".
     */
    String getInstallId();
}
