package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" dialog stops the running lookup and drops its item.
 */
final class Radio91847ProgressCancelListener implements DialogInterface.OnCancelListener {
	final Radio91847 activity;

	Radio91847ProgressCancelListener(final Radio91847 theActivity) {
		activity = theActivity;
	}
	@Override
	public final void onCancel(final DialogInterface dialog) {
		// With no lookup running there is nothing to stop.
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			activity.gettingTrackInfo = null;
			activity.trackInfoTask = null;
			// removeDialog destroys dialog 3, so the next showDialog(3) builds it afresh instead
			// of reusing the old one.
			activity.removeDialog(3);
		}
	}
}
