/*
 * When its dialog is cancelled while a trackInfoTask exists, it calls cancel(true) on that task,
 * clears pendingItem and trackInfoTask, and removes dialog 3. With no task it does nothing.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class TaskCancelListener
    implements android.content.DialogInterface.OnCancelListener
{
    TaskCancelListener(Radio91848 activity)
    {
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialog)
    {
        if (activity.trackInfoTask != null)
        {
            activity.trackInfoTask.cancel(true);
            activity.pendingItem = null;
            activity.trackInfoTask = null;
            activity.removeDialog(3);
        }
    }

    final Radio91848 activity;
}
