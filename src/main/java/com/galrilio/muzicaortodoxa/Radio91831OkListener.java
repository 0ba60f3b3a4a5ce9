/*
 * Clears showingTrackInfo when the dialog's button is clicked, whichever button index arrives in
 * which.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class Radio91831OkListener implements DialogInterface.OnClickListener {
	final Radio91831 radio;

	Radio91831OkListener(Radio91831 r) {
		radio = r;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		radio.showingTrackInfo = false;
	}
}
