/*
 * On cancelling, stops the running track info task with interruption allowed, clears the pending
 * item and task reference, and removes dialog 3; nothing happens when no task is running.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class CancelTrackTaskListener
    implements android.content.DialogInterface.OnCancelListener
{

    CancelTrackTaskListener(Radio91833 radio)
    {
        this.radio = radio;
    }

    public final void onCancel(DialogInterface dialoginterface)
    {
        if(radio.currentTask != null)
        {
            radio.currentTask.cancel(true);
            radio.pendingItem = null;
            radio.currentTask = null;
            radio.removeDialog(3);
        }
    }

    final Radio91833 radio;
}
