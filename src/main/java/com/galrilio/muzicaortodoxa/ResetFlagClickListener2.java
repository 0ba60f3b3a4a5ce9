/*
 * When the dialog it is attached to is clicked, this clears showingTrackInfo on Radio91820,
 * whichever button was pressed.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class ResetFlagClickListener2
    implements android.content.DialogInterface.OnClickListener
{
    final Radio91820 activity;

    ResetFlagClickListener2(Radio91820 radio91820)
    {
        activity = radio91820;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.showingTrackInfo = false;
    }
}
