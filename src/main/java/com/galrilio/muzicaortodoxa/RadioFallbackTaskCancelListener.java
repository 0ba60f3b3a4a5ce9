/*
 * When the dialog it listens to is cancelled, cancels the pending asyncTask of Radio91846 with
 * interruption allowed, refreshes now-playing, drops the reference and removes dialog 3; with no
 * task it does nothing.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class RadioFallbackTaskCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    final Radio91846 radio;

    RadioFallbackTaskCancelListener(Radio91846 radio1)
    {
        radio = radio1;
    }

    public final void onCancel(DialogInterface dialoginterface)
    {
        if (radio.asyncTask != null)
        {
            radio.asyncTask.cancel(true);
            radio.updateNowPlaying();
            radio.asyncTask = null;
            radio.removeDialog(3);
        }
    }
}
