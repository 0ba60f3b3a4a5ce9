/*
 * When the dialog is cancelled, interrupts the running load task and clears it, the pending item
 * and dialog 3; with no task it does nothing.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class DownloadCancelListener implements DialogInterface.OnCancelListener
{
	final Radio91829 radio;

	DownloadCancelListener(Radio91829 owner)
	{
		radio = owner;
	}

	@Override
	public final void onCancel(DialogInterface inputParameters)
	{
		if (radio.loadTask != null)
		{
			radio.loadTask.cancel(true);
			radio.trackInfoItem = null;
			radio.loadTask = null;
			radio.removeDialog(3);
		}
	}
}
