/*
 * When the progress dialog is cancelled, this stops Radio91819's running trackInfoTask, forgets
 * its item and removes dialog 3.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class CancelTaskCancelListener
    implements android.content.DialogInterface.OnCancelListener
{
    final Radio91819 activity;

    CancelTaskCancelListener(Radio91819 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        // Acts only while a task is set; cancel(true) may interrupt its worker thread.
        if(activity.trackInfoTask != null)
        {
            activity.trackInfoTask.cancel(true);
            activity.trackInfoItem = null;
            activity.trackInfoTask = null;
            activity.removeDialog(3);
        }
    }
}
