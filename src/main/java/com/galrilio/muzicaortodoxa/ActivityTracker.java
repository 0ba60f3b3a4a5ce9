package com.galrilio.muzicaortodoxa;

import android.app.Activity;

/**
 * Follows the app's screens through their lifecycle: how many exist, how many are started, and
 * which one is in front.
 */
public final class ActivityTracker {

	/**
	 * Counts screens between onCreate and onDestroy; started counts those between onStart and
	 * onStop.
	 */
	private static int created;
	private static int started;
	private static Activity resumed;

	private ActivityTracker() {
	}

	public static void onCreate(Activity activity) {
		created++;
	}

	public static void onStart(Activity activity) {
		started++;
	}

	/** A restart is followed by onStart, which does the counting. */
	public static void onRestart() {
	}

	public static void onResume(Activity activity) {
		resumed = activity;
	}

	public static void onPause(Activity activity) {
		// Only the screen in front clears it, so a late pause from a screen already replaced keeps
		// the newer one.
		if (resumed == activity)
			resumed = null;
	}

	public static void onStop(Activity activity) {
		// Never goes below zero, even for a stop with no matching start.
		if (started > 0)
			started--;
	}

	public static void onDestroy(Activity activity) {
		if (created > 0)
			created--;
	}

	/** Leaving by the back key is followed by onPause and onStop, which do the counting. */
	public static void onBackPressed(Activity activity) {
	}
}
