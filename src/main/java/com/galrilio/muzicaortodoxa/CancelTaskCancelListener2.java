/*
 * When the progress dialog is cancelled, this cancels Radio91820's running trackInfoTask, drops
 * the pending item and removes dialog 3.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class CancelTaskCancelListener2
    implements android.content.DialogInterface.OnCancelListener
{
    final Radio91820 activity;

    CancelTaskCancelListener2(Radio91820 radio91820)
    {
        activity = radio91820;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        // Acts only while a task is set; cancel(true) may interrupt its worker thread.
        if(activity.trackInfoTask != null)
        {
            activity.trackInfoTask.cancel(true);
            activity.pendingTrackInfoItem = null;
            activity.trackInfoTask = null;
            activity.removeDialog(3);
        }
    }
}
