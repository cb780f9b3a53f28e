package net.zalvelix.mqtt;

import android.content.Context;
import android.os.AsyncTask;

import config.InstallIdProvider;

/**
 * Makes and stores this installation's id off the main thread (config.InstallIdProvider keeps it).
 */
public class InstallIdRegisterTask extends AsyncTask<String, Void, String> {
    private final Context context;

    public InstallIdRegisterTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        return InstallIdProvider.getInstallId(context);
    }
}
