package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

/**
 * The track info dialog's OK button: the dialog is no longer shown.
 */
final class Radio91847TrackInfoOkListener implements DialogInterface.OnClickListener {
	final Radio91847 activity;

	Radio91847TrackInfoOkListener(final Radio91847 theActivity) {
		activity = theActivity;
	}
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// Cancelling clears the same flag, so both ways out leave the same state.
		activity.showingTrackInfo = false;
	}
}
