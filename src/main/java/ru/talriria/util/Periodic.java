package ru.talriria.util;

import android.os.Handler;

/**
 * Runs a Runnable every interval on the Handler's thread, from construction until stop().
 */
public class Periodic {

	private final Handler mHandler;
	private final Runnable mRunnable;
	private volatile int mInterval;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			mHandler.postDelayed(this, mInterval);
			mRunnable.run();
		}
	};

	public Periodic(Handler handler, int intervalMs, Runnable runnable) {
		mHandler = handler;
		mInterval = intervalMs;
		mRunnable = runnable;
		start();
	}

	/**
	 * (Re)starts the runs: the next one comes one interval from now, and no run is doubled.
	 */
	public void start() {
		mHandler.removeCallbacks(mTick);
		mHandler.postDelayed(mTick, mInterval);
	}

	public void stop() {
		mHandler.removeCallbacks(mTick);
	}

	/**
	 * The new interval counts from the next run on.
	 */
	public void setInterval(int intervalMs) {
		mInterval = intervalMs;
	}
}
