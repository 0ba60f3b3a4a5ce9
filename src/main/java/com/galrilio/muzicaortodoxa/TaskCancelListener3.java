/*
 * On dialog cancel, cancels Radio91844's pending track-info loader, clears it together with
 * trackInfoItem, then closes dialog 3.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class TaskCancelListener3
    implements android.content.DialogInterface.OnCancelListener
{

    final Radio91844 activity;

    TaskCancelListener3(Radio91844 radio91844)
    {
        activity = radio91844;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        // Once a result listener has cleared the loader, cancelling does nothing.
        if(activity.trackInfoLoader != null)
        {
            activity.trackInfoLoader.cancel(true);
            activity.trackInfoItem = null;
            activity.trackInfoLoader = null;
            activity.removeDialog(3);
        }
    }
}
