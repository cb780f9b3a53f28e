package config;

import android.content.Context;
import android.os.AsyncTask;

/**
 * First-run set-up in the background: makes the install id that the account calls send.
 */
public class InitTask extends AsyncTask<Void, Void, String> {
	private final Context context;

	public InitTask(Context context) {
		this.context = context;
	}

	@Override
	protected String doInBackground(Void... voids) {
		return InstallIdProvider.getInstallId(context);
	}
}
