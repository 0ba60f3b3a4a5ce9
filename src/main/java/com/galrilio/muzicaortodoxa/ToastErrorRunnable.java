/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable
{
	final Radio91829 radio;

	ToastErrorRunnable(Radio91829 owner)
	{
		radio = owner;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
