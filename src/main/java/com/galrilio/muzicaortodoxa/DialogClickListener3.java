/*
 * Clears the showingTrackInfo flag on any button press; the which argument is ignored.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class DialogClickListener3 implements DialogInterface.OnClickListener
{
	final Radio91829 radio;

	DialogClickListener3(Radio91829 owner)
	{
		radio = owner;
	}

	@Override
	public final void onClick(DialogInterface inputParameters, int which)
	{
		radio.showingTrackInfo = false;
	}
}
