/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using the
 * activity as the context.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

final class Radio91831TrackInfoErrorToast implements Runnable {
	final Radio91831 radio;

	Radio91831TrackInfoErrorToast(Radio91831 r) {
		radio = r;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
