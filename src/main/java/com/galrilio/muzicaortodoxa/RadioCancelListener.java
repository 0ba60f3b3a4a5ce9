/*
 * Clears showingTrackInfo on the Radio91830 activity when a dialog using this listener is
 * cancelled.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class RadioCancelListener implements DialogInterface.OnCancelListener {
	final Radio91830 radio;

	RadioCancelListener(Radio91830 r) {
		radio = r;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
}
