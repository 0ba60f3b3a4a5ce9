/*
 * On dialog cancel, stops Radio91830's running trackInfoTask with interruption, clears the task
 * and item references, and removes dialog 3.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class RadioCancelTaskListener implements DialogInterface.OnCancelListener {
	final Radio91830 radio;

	RadioCancelTaskListener(Radio91830 r) {
		radio = r;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// With no task there is nothing to stop or remove.
		if (radio.trackInfoTask != null) {
			radio.trackInfoTask.cancel(true);
			radio.trackInfoItem = null;
			radio.trackInfoTask = null;
			radio.removeDialog(3);
		}
	}
}
