/*
 * Cancels a running track-info lookup on Radio91826 when its dialog is cancelled. It interrupts
 * the task, clears the pending item and task, and removes dialog 3.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class CancelTaskListener implements android.content.DialogInterface.OnCancelListener
{
    final Radio91826 radio;

    CancelTaskListener(Radio91826 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        // When no lookup is running, nothing happens, so a second cancel has no effect.
        if(radio.trackInfoTask != null)
        {
            radio.trackInfoTask.cancel(true);
            radio.trackInfoItem = null;
            radio.trackInfoTask = null;
            radio.removeDialog(3);
        }
    }
}
