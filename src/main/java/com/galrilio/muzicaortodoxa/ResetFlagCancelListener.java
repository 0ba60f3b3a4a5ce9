/*
 * When the dialog it is attached to is cancelled, this clears showingTrackInfo on Radio91819, so
 * the activity no longer treats track info as shown.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class ResetFlagCancelListener
    implements android.content.DialogInterface.OnCancelListener
{
    final Radio91819 activity;

    ResetFlagCancelListener(Radio91819 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        activity.showingTrackInfo = false;
    }
}
