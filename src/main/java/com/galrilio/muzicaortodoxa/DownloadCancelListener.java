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
		// Cancelling the progress dialog interrupts the load task and clears partial track info.
		if (radio.loadTask != null)
		{
			radio.loadTask.cancel(true);
			Radio91829.refreshTrackInfoView(radio);
			Radio91829.clearTrackInfoState(radio);
			radio.removeDialog(3);
		}
	}
}
