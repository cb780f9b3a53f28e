/*
 * Repeats a callback by posting itself to a Handler and posting itself again after each tick until
 * it is stopped.
 */
package net.zalvelix.plus;

import android.os.Handler;

/**
 * Calls listener.onTick repeatedly on the thread whose Looper created the handler, every
 * intervalMillis.
 */
public class PeriodicTask implements Runnable {
	TaskHandler handler = new TaskHandler();
	boolean running = false;
	int intervalMillis = 1000;
	TickListener listener = null;
	public PeriodicTask(TickListener listener) {
		this.listener = listener;
	}
	
	public void start(int intervalMillis) {
		if (!running) {
			running = true;
			// A negative interval falls back to 1000 ms. Repeated start calls are ignored while
			// the task is running.
			this.intervalMillis = (intervalMillis<0) ? 1000 : intervalMillis;
			handler.post(this);
		}
	}
	
	public void stop() {
		handler.removeCallbacks(this);
		running = false;
	}

	@Override
	public void run() {
		listener.onTick();
		// The next run is posted only after onTick returns, so the period is the tick's own time
		// plus the interval.
		handler.postDelayed(this, intervalMillis);
	}
	
	class TaskHandler extends Handler{
		
	}
	interface TickListener {
		void onTick();
	}
	
}
