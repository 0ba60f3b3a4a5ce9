/*
 * When the dialog it is attached to is clicked, this clears showingTrackInfo on Radio91819,
 * whichever button was pressed.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class ResetFlagClickListener
    implements android.content.DialogInterface.OnClickListener
{
    final Radio91819 activity;

    ResetFlagClickListener(Radio91819 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.showingTrackInfo = false;
    }
}
