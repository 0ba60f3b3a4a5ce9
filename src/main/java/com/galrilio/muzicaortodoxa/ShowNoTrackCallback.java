package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

/**
 * Closes dialog 3 and says that no track info could be had, when there was no track to ask about.
 */
final class ShowNoTrackCallback implements Runnable {
	final Radio91847 activity;

	ShowNoTrackCallback(final Radio91847 theActivity) {
		activity = theActivity;
	}
	@Override
	public final void run() {
		// Only dialog 3 is closed; no info dialog opens, so the toast is all the user sees.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
