/*
 * Tracks whether a permission request started by load is still outstanding: load raises the flag
 * and passes the url to PermissionChecker as the permission to ask for, and either callback lowers
 * it again, which isLoading then reports.
 */
package app.remote;

import android.app.Activity;

import java.util.List;

import permission.PermissionChecker;

public class LoadingController {
    private Activity activity;
    private boolean loading;


    public LoadingController(Activity activity) {
        this.activity = activity;
        this.loading = false;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * The loading flag is set before the request. Both the granted and the denied path clear it.
     */
    public void load(String url) {
        loading = true;

        PermissionChecker.with(activity)
                .request()
                .permission(url)
                .onGranted(result -> {
                    onResult(result);
                    onFinished(result);
                })
                .onDenied(result -> {
                    onFinished(result);
                })
                .start();
    }

    /**
     * Both callbacks end here, so the flag drops whatever the outcome; the result list is ignored.
     */
    private void onFinished(List _result) {
        loading = false;
    }

    private static void onResult(List _result) {

    }
}
