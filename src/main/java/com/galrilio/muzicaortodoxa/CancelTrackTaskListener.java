package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class CancelTrackTaskListener
    implements android.content.DialogInterface.OnCancelListener
{

    CancelTrackTaskListener(Radio91833 radio)
    {
        this.radio = radio;
    }

    /**
     * Interrupts the running lookup and clears the partial info. Nothing happens if no task
     * exists.
     */
    public final void onCancel(DialogInterface dialoginterface)
    {
        if(radio.trackInfoTask != null)
        {
            radio.trackInfoTask.cancel(true);
            Radio91833.prepareTrackInfoDialog(radio);
            Radio91833.resetTrackInfo(radio);
            radio.removeDialog(3);
        }
    }

    final Radio91833 radio;
}
