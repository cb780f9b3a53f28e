/*
 * Drives account and host requests for a view and reports every outcome back to it. Each network
 * method checks connectivity and loads the stored user into the shared user field if it is still
 * null. It then builds a request string with AuthRequestBuilder and sends it through the account
 * API on an IO thread. The reply comes back on the main thread through view.onResult, tagged with
 * a kind number fixed per operation: login uses 4, getHosts 15, and so on. Most failures only
 * become toasts through showError, and the input checks report negative codes before any request
 * is sent. The small save methods write login preferences through AuthHelper, while persistUser
 * and saveSession write the user record itself.
 */
package camera.control;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import subscriber.ResultSubscriber;

import java.util.concurrent.TimeUnit;

import scheduler.MainThreadScheduler;
import config.InstallIdProvider;
import listener.ResultListener;
import network.NetworkChecker;

import net.zalvelix.plus.R;
import net.zalvelix.plus.wiflyhome;
import net.zalvelix.signin.model.Result;
import net.zalvelix.signin.model.User;

import app.auth.ApiClient;
import app.auth.AuthHelper;

/**
 * Keeps one user object across calls. It is read from storage on first need and can be replaced or
 * changed by register, login and saveSession, so later requests carry whatever those calls left in
 * it.
 */
public
class AuthPresenterImpl implements AuthPresenter {
    /**
     * Null until a request method loads it from AuthHelper.getCurrentUser, or until register or
     * login builds one. Once loaded, the same object is reused by later requests until register or
     * login replaces it.
     */
    User user;
    /**
     * Context passed to the constructor. It is used only to read error strings and show toasts in
     * showError; the offline checks use wiflyhome.getAppContext() instead.
     */
    Context context;
    /**
     * Read from AuthHelper at construction. Login reads it again while it still equals
     * InstallIdProvider.defaultId, and register gets it through getInstallId for the new User.
     */
    String installId;
    /**
     * Receives server and validation results through onResult with a kind number, and status
     * values through onStatus.
     */
    ResultListener view;

    /**
     * If AuthHelper returns InstallIdProvider.defaultId at this point, installId keeps that value
     * until login asks again.
     */
    public
    AuthPresenterImpl(ResultListener view, Context appContext) {
        super();
        this.view = view;
        this.installId = AuthHelper.getInstallId();
        this.context = appContext;
    }

    /**
     * In login a null from here leads to building a new User. The other request methods pass
     * whatever comes back straight into AuthRequestBuilder.
     */
    private
    User loadUser() {
        return AuthHelper.getCurrentUser();
    }

    // Shows a toast chosen by the kind of request error; some messages are ignored.
    private
    void showError(String s) {
        // Every path inside the else branch assigns message before the toast, so the toast always
        // has text.
        String message;
        // Nothing is shown for a null message or for the exact text "toCopy == null".
        if(s == null || s.equals("toCopy == null")) {
        }
        else {
            // Install-id errors are matched in either spelling, "InstID" or "InstId", and they win
            // over the other checks. For example, a message containing both "InstId" and "Unable
            // to resolve" gets txt_server_api_failed_1.
            if(s.indexOf("InstID") < 0 && s.indexOf("InstId") < 0) {
                // Text containing "Unable to resolve" picks txt_server_api_failed_2. Any other
                // message falls to the general txt_server_api_failed.
                if(s.indexOf("Unable to resolve") >= 0) {
                    message = this.context.getResources().getString(R.string.txt_server_api_failed_2);
                }
                else {
                    message = this.context.getResources().getString(R.string.txt_server_api_failed);
                }
                
            }
            else {
                message = this.context.getResources().getString(R.string.txt_server_api_failed_1);
            }

            // A duration of 0 is Toast.LENGTH_SHORT.
            Toast.makeText(this.context, message, 0).show();
        }
    }

    /**
     * Sends a new-host request with type, id, name, password and channel. When offline the method
     * returns without telling the view, and a failed request only shows a toast.
     */
    @Override
    public
    void addHost(String hostType, String hostID, String hostName, String hostPassword, int hostChannel) {
        Log.d(this.getClass().getCanonicalName(), "doNewHost: ....................");
        // Offline state is read from the app-wide context, not from the context field. When
        // offline, the call ends silently.
        if(NetworkChecker.isOffline(wiflyhome.getAppContext())) {
        }
        else {
            // The stored user is fetched only on first need. Later calls reuse the same object,
            // including any changes login or saveSession made to it.
            if(this.user == null) {
                this.user = this.loadUser();
            }

            // subscribeOn runs the call on an IO thread, and observeOn brings the callbacks back
            // to the main thread. The toasts and view updates in the callbacks rely on that.
            ApiClient.getAccountApi().newHost(new AuthRequestBuilder(this.user).buildNewHost(hostType, hostID, hostName, hostPassword, hostChannel).toString()).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(MainThreadScheduler.mainThread()).subscribe(new ResultSubscriber<Result>() {
                @Override
                public
                void onError(Throwable e) {
                    AuthPresenterImpl.this.showError(e.getMessage());
                }

                @Override
                public
                void onCompleted() {
                }

                @Override
                public
                void onNext(Result r) {
                    Log.d("doNewHost", new StringBuilder().append("onNext() called with: r = [").append(r).append("]").toString());
                    // The reply is tagged with caller 6 and then reported as kind 8, whatever its
                    // ret value is.
                    r.setCaller(6);
                    if(r.getRet() == 0) {
                    }

                    AuthPresenterImpl.this.view.onResult(8, r);
                }
            });
        }
    }

    /**
     * Validates login input. It returns 0 when usable, -1 when the mobile is blank or shorter than
     * 10 characters, and -3 when the mobile passes but the password is blank. For example,
     * ("0123456789", "") gives -3, while ("12345", "x") gives -1 without looking at the password.
     */
    public
    int checkHostInput(String mobile, String password) {
        // result stays -1 unless the mobile check passes; only then does it take code, which holds
        // the password outcome.
        int code = -3;
        int result = -1;
        if(AuthHelper.isBlank(mobile) || Integer.valueOf(mobile.length()).intValue() < 10) {
        }
        else {
            if(AuthHelper.isBlank(password)) {
            }
            else {
                code = 0;
            }

            result = code;
        }

        return result;
    }

    /**
     * Validates registration input, checking in this order: mobile, password, confirmation, email.
     * The first failure wins. Codes are -1 for a bad mobile, -3 for a blank password, -4 for a
     * mismatched confirmation (including a null confirmPass), -8 for a non-blank invalid email,
     * and 0 otherwise. A blank password with a wrong confirmation gives -3, not -4.
     */
    public
    int checkRegisterInput(String mobile, String fullName, String password, String confirmPass, String email) {
        int result = -1;
        int code = -3;
        if(AuthHelper.isBlank(mobile) || Integer.valueOf(mobile.length()).intValue() < 10) {
        }
        else {
            if(AuthHelper.isBlank(password)) {
            }
            else {
                if(password.equals(confirmPass)) {
                    // Email is optional. A blank email passes, and only a non-blank one is checked
                    // with isValidEmail.
                    if(!AuthHelper.isBlank(email)) {
                        if(!AuthHelper.isValidEmail(email)) {
                            code = -8;
                        }
                        else {
                            code = 0;
                        }
                    }
                    else {
                        code = 0;
                    }

                }
                else {
                    code = -4;
                }
            }

            result = code;
        }



        return result;
    }

    /**
     * Asks the server to delete the current user's account and reports the reply as kind 22. This
     * method clears neither the user field nor the saved preferences.
     */
    @Override
    public
    void deleteUser() {
        Log.d(this.getClass().getCanonicalName(), "doDeleteUser: ....................");
        if(NetworkChecker.isOffline(wiflyhome.getAppContext())) {
        }
        else {
            if(this.user == null) {
                this.user = this.loadUser();
            }

            ApiClient.getAccountApi().delUser(new AuthRequestBuilder(this.user).buildDeleteUser().toString()).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(MainThreadScheduler.mainThread()).subscribe(new ResultSubscriber<Result>() {
                @Override
                public
                void onError(Throwable e) {
                    AuthPresenterImpl.this.showError(e.getMessage());
                }

                @Override
                public
                void onCompleted() {
                }

                @Override
                public
                void onNext(Result r) {
                    Log.d("doDeleteUser", new StringBuilder().append("onNext() called with: r = [").append(r).append("]").toString());
                    AuthPresenterImpl.this.view.onResult(22, r);
                }
            });
        }
    }

    /**
     * Signs up a new user. Validation runs before the offline check, but its result is used only
     * when online, so an offline call with bad input reports nothing.
     */
    @Override
    public
    void register(String mobile, String fullName, String password, String confirmPass, String email, String mobileCountryCode, String address, String installId) {
        int code = this.checkRegisterInput(mobile, fullName, password, confirmPass, email);
        if(NetworkChecker.isOffline(wiflyhome.getAppContext())) {
        }
        else {
            if(code < 0) {
                // A validation failure is reported under kind 1, the same kind as the server
                // reply, with the negative code as ret and no message.
                this.view.onResult(1, new Result(code, null));
            }
            else {
                // A new User replaces the shared field before the request is sent. The presenter's
                // install id is the first argument and the installId parameter goes further along,
                // and the role is "member".
                this.user = new User(this.getInstallId(), email, fullName, address, password, mobile, mobileCountryCode, installId, "member");
                // The 20-second timeout ends a request with no reply through onError, which only
                // shows a toast; the view then gets nothing under kind 1.
                ApiClient.getAccountApi().userSignup(new AuthRequestBuilder(this.user).buildRegister().toString()).timeout(20, TimeUnit.SECONDS).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(MainThreadScheduler.mainThread()).subscribe(new ResultSubscriber<Result>() {
                    @Override
                    public
                    void onError(Throwable e) {
                        AuthPresenterImpl.this.showError(e.getMessage());
                    }

                    @Override
                    public
                    void onCompleted() {
                    }

                    @Override
                    public
                    void onNext(Result r) {
                        AuthPresenterImpl.this.view.onResult(1, r);
                    }
                });
            }
        }
    }

    /**
     * Refreshes the login cookie for the current user. Unlike most requests here, the view hears
     * back on both success and failure, always as kind 5.
     */
    @Override
    public
    void refreshCookie() {
        Log.d(this.getClass().getCanonicalName(), "doRefreshCookie: ....................");
        if(NetworkChecker.isOffline(wiflyhome.getAppContext())) {
            return;
        }
        if(this.user == null) {
            this.user = this.loadUser();
        }

        ApiClient.getAccountApi().refreshCookie(new AuthRequestBuilder(this.user).buildRefreshCookie().toString()).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(MainThreadScheduler.mainThread()).subscribe(new ResultSubscriber<Result>() {
            @Override
            public void onError(Throwable throwable) {
                AuthPresenterImpl.this.showError(throwable.getMessage());
                // On failure the view gets ret -1 carrying the error text, after the toast has
                // been shown.
                Result result = new Result(-1, throwable.getMessage());
                AuthPresenterImpl.this.view.onResult(5, result);
            }

            @Override
            public void onCompleted() {
                Log.d(this.getClass().getCanonicalName(), "onCompleted()");
            }

            @Override
            public void onNext(Result result) {
                Log.d(this.getClass().getCanonicalName(), new StringBuilder().append("onNext() called with: r = [").append(result).append("]").toString());
                AuthPresenterImpl.this.view.onResult(5, result);

            }
        });
    }

    /**
     * Asks the server to discard a host by type and id and reports the reply as kind 18. Failures
     * are logged and toasted only.
     */
    @Override
    public
    void discardHost(String hostType, String hostID) {
        Log.d("AuthPresenterImpl", String.format("doDiscardHost: ................ did=%s", new Object[] { hostID }));
        if(NetworkChecker.isOffline(wiflyhome.getAppContext())) {
        }
        else {
            if(this.user == null) {
                this.user = this.loadUser();
            }

            ApiClient.getAccountApi().discardHost(new AuthRequestBuilder(this.user).buildDiscardHost(hostType, hostID).toString()).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(MainThreadScheduler.mainThread()).subscribe(new ResultSubscriber<Result>() {
                @Override
                public
                void onError(Throwable e) {
                    Log.d("AuthPresenterImpl", "doDiscardHost onError() called with: e ");
                    AuthPresenterImpl.this.showError(e.getMessage());
                }

                @Override
                public
                void onCompleted() {
                }

                @Override
                public
                void onNext(Result r) {
                    Log.d("AuthPresenterImpl", new StringBuilder().append("doDiscardHost").append(".onNext() called with: r = [").append(r).append("]").toString());
                    AuthPresenterImpl.this.view.onResult(18, r);
                }
            });
        }
    }

    /**
     * Asks the server to send the verification again, with a 10-second timeout. The reply is
     * tagged with caller 5 and reported as kind 7.
     */
    @Override
    public
    void requestVerification() {
        Log.d(this.getClass().getCanonicalName(), "doRequestSendVerification: ....................");
        if(NetworkChecker.isOffline(wiflyhome.getAppContext())) {
            return;
        }
        if(this.user == null) {
            this.user = this.loadUser();
        }

        ApiClient.getAccountApi().resendVerify(new AuthRequestBuilder(this.user).buildSendVerification().toString()).timeout(10, TimeUnit.SECONDS).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(MainThreadScheduler.mainThread()).subscribe(new ResultSubscriber<Result>() {
            @Override
            public
            void onError(Throwable e) {
                AuthPresenterImpl.this.showError(e.getMessage());
            }

            @Override
            public
            void onCompleted() {
            }

            @Override
            public
            void onNext(Result r) {
                r.setCaller(5);
                AuthPresenterImpl.this.view.onResult(7, r);
            }
        });
    }

    /**
     * Like addHost but without a channel, and sent to the newEmpty endpoint. The reply is reported
     * as kind 11.
     */
    @Override
    public
    void addIdleHost(String hostType, String hostID, String hostName, String hostPassword) {
        Log.d(this.getClass().getCanonicalName(), "doNewIdle: ....................");
        if(NetworkChecker.isOffline(wiflyhome.getAppContext())) {
        }
        else {
            if(this.user == null) {
                this.user = this.loadUser();
            }

            ApiClient.getAccountApi().newEmpty(new AuthRequestBuilder(this.user).buildNewIdle(hostType, hostID, hostName, hostPassword).toString()).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(MainThreadScheduler.mainThread()).subscribe(new ResultSubscriber<Result>() {
                @Override
                public
                void onError(Throwable e) {
                    AuthPresenterImpl.this.showError(e.getMessage());
                }

                @Override
                public
                void onCompleted() {
                }

                @Override
                public
                void onNext(Result r) {
                    Log.d(this.getClass().getCanonicalName(), new StringBuilder().append("onNext() called with: r = [").append(r).append("]").toString());
                    AuthPresenterImpl.this.view.onResult(11, r);
                }
            });
        }
    }

    /**
     * Fetches the user's hosts and reports them as kind 15.
     */
    @Override
    public
    void getHosts() {
        Log.d(this.getClass().getCanonicalName(), "doGetHost: ....................");
        if(NetworkChecker.isOffline(wiflyhome.getAppContext())) {
        }
        else {
            if(this.user == null) {
                this.user = this.loadUser();
            }

            ApiClient.getAccountApi().getHost(new AuthRequestBuilder(this.user).buildGetHost().toString()).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(MainThreadScheduler.mainThread()).subscribe(new ResultSubscriber<Result>() {
                @Override
                public
                void onError(Throwable e) {
                    // Errors are not toasted here. They become a Result with ret -99 and the error
                    // text, sent under the same kind 15 as a success, so the view handles both in
                    // one place.
                    Result result = new Result(-99, e.getMessage());
                    AuthPresenterImpl.this.view.onResult(15, result);
                }

                @Override
                public
                void onCompleted() {
                }

                @Override
                public
                void onNext(Result r) {
                    Log.d(this.getClass().getCanonicalName(), new StringBuilder().append("onNext() called with: r = [").append(r).append("]").toString());
                    AuthPresenterImpl.this.view.onResult(15, r);
                }
            });
        }
    }

    /**
     * Saves the shared user through AuthHelper.insertUser. The user field must be non-null, since
     * getInstallId is called on it without a check.
     */
    @Override
    public
    void persistUser() {
        // A placeholder install id is replaced with the current one before saving. If AuthHelper
        // still returns the placeholder, that is what gets stored.
        if(this.user.getInstallId().equals(InstallIdProvider.defaultId)) {
            this.user.setInstallId(AuthHelper.getInstallId());
        }

        AuthHelper.insertUser(this.user);
    }

    /**
     * Requests a password reset for the given mobile, with a 10-second timeout, and reports the
     * reply as kind 12.
     */
    @Override
    public
    void resetPassword(String mobile) {
        Log.d(this.getClass().getCanonicalName(), "doResetPassword: ....................");
        if(NetworkChecker.isOffline(wiflyhome.getAppContext())) {
            return;
        }
        if(this.user == null) {
            this.user = this.loadUser();
        }

        ApiClient.getAccountApi().resetPassword(new AuthRequestBuilder(this.user).buildResetPassword(mobile).toString()).timeout(10, TimeUnit.SECONDS).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(MainThreadScheduler.mainThread()).subscribe(new ResultSubscriber<Result>() {
            @Override
            public
            void onError(Throwable e) {
                AuthPresenterImpl.this.showError(e.getMessage());
            }

            @Override
            public
            void onCompleted() {
            }

            @Override
            public
            void onNext(Result r) {
                // No user is stored yet when the password is forgotten before any sign-in.
                if(AuthPresenterImpl.this.user != null) {
                    // The user is stored on any reply, whatever its ret value, as long as one is
                    // loaded.
                    AuthPresenterImpl.this.persistUser();
                }
                AuthPresenterImpl.this.view.onResult(12, r);
            }
        });
    }

    /**
     * Changes the password with a 10-second timeout. An offline call returns before validation and
     * reports nothing, and oldPassword is passed to the server without any local check.
     */
    @Override
    public
    void changePassword(final String oldPassword, final String newPassword, String confirmPassword) {
        Log.d(this.getClass().getCanonicalName(), "doChangePassword: ....................");
        if(NetworkChecker.isOffline(wiflyhome.getAppContext())) {
            return;
        }
        // A blank new password (-3) or a confirmation that differs (-4) is not sent.
        int code = AuthHelper.isBlank(newPassword) ? -3 : (newPassword.equals(confirmPassword) ? 0 : -4);
        if(code < 0) {
            // Validation failures use kind 3, the same kind as the server reply, with ret -3 or
            // -4.
            this.view.onResult(3, new Result(code, null));
            return;
        }
        if(this.user == null) {
            this.user = this.loadUser();
        }

        ApiClient.getAccountApi().changePassword(new AuthRequestBuilder(this.user).buildChangePassword(oldPassword, newPassword).toString()).timeout(10, TimeUnit.SECONDS).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(MainThreadScheduler.mainThread()).subscribe(new ResultSubscriber<Result>() {
            @Override
            public
            void onError(Throwable e) {
                AuthPresenterImpl.this.showError(e.getMessage());
            }

            @Override
            public
            void onCompleted() {
            }

            @Override
            public
            void onNext(Result r) {
                // The stored login keeps the new password for the next automatic sign-in.
                if(r.getRet() == 0) {
                    AuthPresenterImpl.this.savePassword(newPassword);
                }
                // The view gets kind 3 for every reply, successful or not; only ret 0 updates
                // LOGIN_PASSWORD above.
                AuthPresenterImpl.this.view.onResult(3, r);
            }
        });
    }

    /**
     * Signs in with mobile and password, and reports every outcome as kind 4.
     */
    @Override
    public
    void login(String mobile, String password) {
        Log.d(this.getClass().getCanonicalName(), "doLoginV2: ....................");
        if(NetworkChecker.isOffline(wiflyhome.getAppContext())) {
            // Login is the only request method that reports being offline, using ret -7.
            this.view.onResult(4, new Result(-7, null));
        }
        else {
            // Unlike the other requests, login always fetches the user from AuthHelper instead of
            // reusing the field.
            this.user = this.loadUser();
            int code = this.checkHostInput(mobile, password);
            if(code < 0) {
                // Input problems are reported before anything is sent: ret -1 for a bad mobile, -3
                // for a blank password.
                this.view.onResult(4, new Result(code, null));
            }
            else {
                // A placeholder install id is retried once here. If AuthHelper still returns only
                // the default, the login is refused with -9 and no request is made.
                if(this.installId.equals(InstallIdProvider.defaultId)) {
                    this.installId = AuthHelper.getInstallId();
                }

                if(this.installId.equals(InstallIdProvider.defaultId)) {
                    this.view.onResult(4, new Result(-9, null));
                }
                else {
                    // With no stored user, a new User is built from the install id, mobile and
                    // password. An existing user is overwritten with the typed mobile, the
                    // password and the role "member". These changes stay in memory; in this class
                    // the user is stored only by persistUser and saveSession.
                    if(this.user == null) {
                        this.user = new User(this.installId, mobile, password);
                    }
                    else {
                        this.user.setMobileNumber(mobile);
                        this.user.setPasswd(password);
                        this.user.setRole("member");
                    }
                    // The 20-second timeout routes a silent server through onError, which only
                    // shows a toast. The view then gets no kind 4 result for that attempt.
                    ApiClient.getAccountApi().userLogin(new AuthRequestBuilder(this.user).buildLogin().toString()).timeout(20, TimeUnit.SECONDS).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(MainThreadScheduler.mainThread()).subscribe(new ResultSubscriber<Result>() {
                        @Override
                        public
                        void onError(Throwable e) {
                            AuthPresenterImpl.this.showError(e.getMessage());
                        }

                        @Override
                        public
                        void onCompleted() {
                        }

                        @Override
                        public
                        void onNext(Result r) {
                            AuthPresenterImpl.this.view.onResult(4, r);
                        }
                    });
                }

            }

        }
    }

    @Override
    public
    void savePhone(String text) {
        // Stores the phone number under LOGIN_PHONE through AuthHelper's string preferences.
        AuthHelper.putStringPref("LOGIN_PHONE", text);
    }

    @Override
    public
    void logout() {
        // Logging out only writes -2 to LOGIN_STATUS. The user field, cookie, phone and stored
        // password are all left as they are.
        this.saveLoginStatus(-2);
    }

    @Override
    public
    void saveCountryCode(String text) {
        // Stores the country code under LOGIN_COUNTRYCODE.
        AuthHelper.putStringPref("LOGIN_COUNTRYCODE", text);
    }

    @Override
    public
    void savePassword(String text) {
        // Stores the password under LOGIN_PASSWORD. changePassword calls this after a successful
        // change.
        AuthHelper.putStringPref("LOGIN_PASSWORD", text);
    }

    /**
     * Asks the getGrant endpoint for the users authorised on a host and reports the reply as kind
     * 20.
     */
    @Override
    public
    void getAuthedUser(String hostType, String hostID) {
        Log.d(this.getClass().getCanonicalName(), "doGetAuthedUser: ....................");
        if(NetworkChecker.isOffline(wiflyhome.getAppContext())) {
        }
        else {
            if(this.user == null) {
                this.user = this.loadUser();
            }

            ApiClient.getAccountApi().getGrant(new AuthRequestBuilder(this.user).buildGetAuthedUser(hostType, hostID).toString()).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(MainThreadScheduler.mainThread()).subscribe(new ResultSubscriber<Result>() {
                @Override
                public
                void onError(Throwable e) {
                    AuthPresenterImpl.this.showError(e.getMessage());
                }

                @Override
                public
                void onCompleted() {
                }

                @Override
                public
                void onNext(Result r) {
                    Log.d("doGetAuthedUser", new StringBuilder().append("onNext() called with: r = [").append(r).append("]").toString());
                    AuthPresenterImpl.this.view.onResult(20, r);
                }
            });
        }
    }

    /**
     * Confirms a signup with the verification code and token, using a 10-second timeout. An
     * offline call reports nothing.
     */
    @Override
    public
    void verifyRegistration(String verificationCode, String token) {
        Log.d(this.getClass().getCanonicalName(), "doRegisterVerify: ....................");
        if(NetworkChecker.isOffline(wiflyhome.getAppContext())) {
        }
        else {
            if(AuthHelper.isBlank(verificationCode)) {
                // A blank code is refused locally with ret -6 under kind 2; the token is not
                // checked here.
                this.view.onResult(2, new Result(-6, null));
            }
            else {
                if(this.user == null) {
                    this.user = this.loadUser();
                }

                ApiClient.getAccountApi().verifySignup(new AuthRequestBuilder(this.user).buildRegisterVerify(verificationCode, token).toString()).timeout(10, TimeUnit.SECONDS).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(MainThreadScheduler.mainThread()).subscribe(new ResultSubscriber<Result>() {
                    @Override
                    public
                    void onError(Throwable e) {
                        AuthPresenterImpl.this.showError(e.getMessage());
                    }

                    @Override
                    public
                    void onCompleted() {
                    }

                    @Override
                    public
                    void onNext(Result r) {
                        AuthPresenterImpl.this.view.onResult(2, r);
                    }
                });
            }
        }
    }

    /**
     * Deletes a host by type and id through the delHost endpoint and reports the reply as kind 19.
     * Apart from the endpoint and kind, it follows the same path as discardHost.
     */
    @Override
    public
    void deleteHost(String hostType, String hostID) {
        Log.d("AuthPresenterImpl", String.format("doDelHost: ................ did=%s", new Object[] { hostID }));
        if(NetworkChecker.isOffline(wiflyhome.getAppContext())) {
        }
        else {
            if(this.user == null) {
                this.user = this.loadUser();
            }

            ApiClient.getAccountApi().delHost(new AuthRequestBuilder(this.user).buildDelHost(hostType, hostID).toString()).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(MainThreadScheduler.mainThread()).subscribe(new ResultSubscriber<Result>() {
                @Override
                public
                void onError(Throwable e) {
                    Log.d("AuthPresenterImpl", "doDelHost onError() called with: e ");
                    AuthPresenterImpl.this.showError(e.getMessage());
                }

                @Override
                public
                void onCompleted() {
                }

                @Override
                public
                void onNext(Result r) {
                    Log.d("AuthPresenterImpl", new StringBuilder().append("doDelHost").append(".onNext() called with: r = [").append(r).append("]").toString());
                    AuthPresenterImpl.this.view.onResult(19, r);
                }
            });
        }
    }

    @Override
    public
    void saveCookie(String text) {
        // Stores the cookie text under LOGIN_COOKIE.
        AuthHelper.putStringPref("LOGIN_COOKIE", text);
    }

    /**
     * Grants a privilege level on a host to another mobile and reports the reply as kind 21.
     */
    @Override
    public
    void grantUser(String selfMobile, String mobile, String hostType, String hostID, int privilege) {
        Log.d(this.getClass().getCanonicalName(), "doGrantUser: ....................");
        if(NetworkChecker.isOffline(wiflyhome.getAppContext())) {
        }
        else {
            if(this.user == null) {
                this.user = this.loadUser();
            }

            // The builder takes the target mobile first and selfMobile last, an order different
            // from this method's parameters.
            ApiClient.getAccountApi().grantUser(new AuthRequestBuilder(this.user).buildGrantUser(mobile, hostType, hostID, privilege, selfMobile).toString()).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(MainThreadScheduler.mainThread()).subscribe(new ResultSubscriber<Result>() {
                @Override
                public
                void onError(Throwable e) {
                    AuthPresenterImpl.this.showError(e.getMessage());
                }

                @Override
                public
                void onCompleted() {
                }

                @Override
                public
                void onNext(Result r) {
                    Log.d("doGrantUser", new StringBuilder().append("onNext() called with: r = [").append(r).append("]").toString());
                    AuthPresenterImpl.this.view.onResult(21, r);
                }
            });
        }
    }

    /**
     * Stores mobile and country code on the user, saves it with insertUser, then reports kind 6
     * with ret 0 and "OK" at once on the calling thread. A user must be loadable, since the
     * setters run without a null check.
     */
    @Override
    public
    void saveSession(String mobile, String mobileCc, String hash) {
        if(this.user == null) {
            this.user = this.loadUser();
        }

        this.user.setMobileNumber(mobile);
        this.user.setMobileCc(mobileCc);
        AuthHelper.insertUser(this.user);
        this.view.onResult(6, new Result(0, "OK"));
    }

    @Override
    public
    void saveLoginStatus(int status) {
        // Writes the status under LOGIN_STATUS; logout uses -2.
        AuthHelper.putIntPref("LOGIN_STATUS", status);
    }

    /**
     * Updates a host's name, password and channel, logging its id and name first, and reports the
     * reply as kind 16.
     */
    @Override
    public
    void editHost(String hostType, String hostID, String hostName, String hostPassword, int hostChannel) {
        Log.d("AuthPresenterImpl", String.format("doEditHost: ................ did=%s/name=%s", new Object[] { hostID, hostName }));
        if(NetworkChecker.isOffline(wiflyhome.getAppContext())) {
        }
        else {
            if(this.user == null) {
                this.user = this.loadUser();
            }

            ApiClient.getAccountApi().editHost(new AuthRequestBuilder(this.user).buildEditHost(hostType, hostID, hostName, hostPassword, hostChannel).toString()).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(MainThreadScheduler.mainThread()).subscribe(new ResultSubscriber<Result>() {
                @Override
                public
                void onError(Throwable e) {
                    Log.d("doEditHost", "onError() called with: e ");
                    AuthPresenterImpl.this.showError(e.getMessage());
                }

                @Override
                public
                void onCompleted() {
                }

                @Override
                public
                void onNext(Result r) {
                    Log.d("doEditHost", new StringBuilder().append("onNext() called with: r = [").append(r).append("]").toString());
                    AuthPresenterImpl.this.view.onResult(16, r);
                }
            });
        }
    }

    /**
     * Queries the push status for a device id and reports the reply as kind 13. An offline call
     * returns without notifying the view.
     */
    @Override
    public
    void requestPushStatus(String deviceId) {
        Log.d(this.getClass().getCanonicalName(), "doRequestPushStatus: ....................");
        if(NetworkChecker.isOffline(wiflyhome.getAppContext())) {
            return;
        } else {
            if (this.user == null) {
                this.user = this.loadUser();
            }

            ApiClient.getAccountApi().pushStatus(
                    new AuthRequestBuilder(this.user).buildPushStatus(deviceId).toString())
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(MainThreadScheduler.mainThread())
                    .subscribe(new ResultSubscriber<Result>() {
                @Override
                public
                void onError(Throwable e) {
                    AuthPresenterImpl.this.showError(e.getMessage());
                }

                @Override
                public
                void onCompleted() {
                }

                @Override
                public
                void onNext(Result r) {
                    Log.d(this.getClass().getCanonicalName(), new StringBuilder().append("onNext() called with: r = [").append(r).append("]").toString());
                    AuthPresenterImpl.this.view.onResult(13, r);
                }
            });
        }
    }

    /**
     * Queries the current user's privilege on a host and reports the reply as kind 14.
     */
    @Override
    public
    void queryPrivilege(String hostType, String hostID) {
        Log.d(this.getClass().getCanonicalName(), "doQueryPrivilege: ....................");
        if(NetworkChecker.isOffline(wiflyhome.getAppContext())) {
        }
        else {
            if(this.user == null) {
                this.user = this.loadUser();
            }

            ApiClient.getAccountApi().getPrivilege(new AuthRequestBuilder(this.user).buildQueryPrivilege(hostType, hostID).toString()).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(MainThreadScheduler.mainThread()).subscribe(new ResultSubscriber<Result>() {
                @Override
                public
                void onError(Throwable e) {
                    AuthPresenterImpl.this.showError(e.getMessage());
                }

                @Override
                public
                void onCompleted() {
                }

                @Override
                public
                void onNext(Result r) {
                    Log.d(this.getClass().getCanonicalName(), new StringBuilder().append("onNext() called with: r = [").append(r).append("]").toString());
                    AuthPresenterImpl.this.view.onResult(14, r);
                }
            });
        }
    }

    @Override
    public
    void reportStatus(int status) {
        // Forwards the status straight to the view on the calling thread, with no network call.
        this.view.onStatus(status);
    }

    /**
     * Returns the cached install id. It can still be InstallIdProvider.defaultId until login
     * refreshes it, and register reads it from here for the new User.
     */
    @Override
    public
    String getInstallId() {
        return this.installId;
    }
}
