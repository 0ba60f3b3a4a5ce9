/*
 * When the dialog it listens to is cancelled, cancels the pending infoTask of Radio91845,
 * refreshes now-playing, clears the reference and removes dialog 3; with no task it does nothing.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class RadioTaskCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    final Radio91845 radio;

    RadioTaskCancelListener(Radio91845 radio1)
    {
        radio = radio1;
    }

    public final void onCancel(DialogInterface dialoginterface)
    {
        if (radio.infoTask != null)
        {
            radio.infoTask.cancel(true);
            radio.updateNowPlaying();
            radio.infoTask = null;
            radio.removeDialog(3);
        }
    }
}
