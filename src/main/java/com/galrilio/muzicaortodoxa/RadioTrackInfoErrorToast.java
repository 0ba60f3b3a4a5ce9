/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using Radio91830
 * as the context.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

final class RadioTrackInfoErrorToast implements Runnable {
	final Radio91830 radio;

	RadioTrackInfoErrorToast(Radio91830 r) {
		radio = r;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
