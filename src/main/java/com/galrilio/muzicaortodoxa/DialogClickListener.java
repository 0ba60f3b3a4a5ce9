/*
 * Clears showingTrackInfo on a click of any dialog button, whichever one was pressed, so the
 * activity treats the dialog as closed.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class DialogClickListener
    implements android.content.DialogInterface.OnClickListener
{
    DialogClickListener(Radio91848 activity)
    {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        activity.showingTrackInfo = false;
    }

    final Radio91848 activity;
}
