package scheduler;

import android.os.Handler;
import android.os.Looper;

import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * An rx Scheduler that runs its work on the main looper.
 */
public class MainThreadScheduler {
	private static final Scheduler MAIN = Schedulers.from(new Handler(Looper.getMainLooper())::post);

	public static Scheduler mainThread() {
		return MAIN;
	}
}
