/*
 * When the dialog it is attached to is cancelled, this clears showingTrackInfo on Radio91820, so
 * the activity no longer treats track info as shown.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class ResetFlagCancelListener2
    implements android.content.DialogInterface.OnCancelListener
{
    final Radio91820 activity;

    ResetFlagCancelListener2(Radio91820 radio91820)
    {
        activity = radio91820;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        activity.showingTrackInfo = false;
    }
}
