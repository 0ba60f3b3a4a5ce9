/*
 * Clears showingTrackInfo on the Radio91830 activity when the dialog's button is clicked.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class RadioOkListener implements DialogInterface.OnClickListener {
	final Radio91830 radio;

	RadioOkListener(Radio91830 r) {
		radio = r;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		radio.showingTrackInfo = false;
	}
}
