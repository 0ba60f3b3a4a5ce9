package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

/**
 * Cancelling the track info dialog: the dialog is no longer shown.
 */
final class Radio91847TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	final Radio91847 activity;

	Radio91847TrackInfoCancelListener(final Radio91847 theActivity) {
		activity = theActivity;
	}
	@Override
	public final void onCancel(final DialogInterface dialog) {
		// Cancelling clears the same flag as the OK button, so both ways out agree.
		activity.showingTrackInfo = false;
	}
}
