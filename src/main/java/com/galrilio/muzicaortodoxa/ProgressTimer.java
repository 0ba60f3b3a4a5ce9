package com.galrilio.muzicaortodoxa;

import android.os.Handler;

/**
 * Runs a task on the main thread every half second from start until stop; the stations use it to
 * blink the elapsed time while playback is paused.
 */
public class ProgressTimer implements Runnable {

	/**
	 * Milliseconds between runs. The first run comes one interval after start().
	 */
	private static final long INTERVAL = 500;

	/**
	 * Bound to the looper of the thread that builds the timer, so it must be built on the main
	 * thread.
	 */
	private final Handler handler = new Handler();
	private final Runnable task;
	private boolean running;

	public ProgressTimer(Runnable task) {
		this.task = task;
	}

	public void start() {
		// A second start() while running is ignored, so only one callback chain is ever queued.
		if (!running) {
			running = true;
			handler.postDelayed(this, INTERVAL);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		// A run already queued when stop() was called does nothing and does not reschedule.
		if (running) {
			task.run();
			handler.postDelayed(this, INTERVAL);
		}
	}
}
