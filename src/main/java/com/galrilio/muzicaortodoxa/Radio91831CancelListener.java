/*
 * Clears the Radio91831 activity's showingTrackInfo flag when a dialog using this listener is
 * cancelled.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class Radio91831CancelListener implements DialogInterface.OnCancelListener {
	final Radio91831 radio;

	Radio91831CancelListener(Radio91831 r) {
		radio = r;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
}
