/*
 * Clears the showingTrackInfo flag, which the track info listeners set before showing dialog 2,
 * when a dialog is cancelled.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class DialogCancelListener3 implements DialogInterface.OnCancelListener
{
	final Radio91829 radio;

	DialogCancelListener3(Radio91829 owner)
	{
		radio = owner;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		radio.showingTrackInfo = false;
	}
}
