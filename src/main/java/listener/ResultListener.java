package listener;

import net.zalvelix.signin.model.Result;

/**
 * What AuthPresenterImpl reports to its screen: each server reply with the request code it
 * answers, and its progress status.
 */
public interface ResultListener {
	void onResult(int requestCode, Result result);

	void onStatus(int status);
}
