/*
 * When a dialog is cancelled, stops any running audioLoadTask with interruption, drops the pending
 * item and task references, and removes dialog 3.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class Radio91831CancelTaskListener implements DialogInterface.OnCancelListener {
	final Radio91831 radio;

	Radio91831CancelTaskListener(Radio91831 r) {
		radio = r;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// With no task running there is nothing to stop or remove.
		if (radio.audioLoadTask != null) {
			radio.audioLoadTask.cancel(true);
			radio.pendingTrackInfoItem = null;
			radio.audioLoadTask = null;
			radio.removeDialog(3);
		}
	}
}
