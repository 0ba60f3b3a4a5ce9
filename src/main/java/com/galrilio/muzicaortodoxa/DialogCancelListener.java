/*
 * Clears the showingTrackInfo flag of a Radio91848 activity whenever the dialog is cancelled, for
 * example by the back key, so the activity no longer treats it as showing.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class DialogCancelListener
    implements android.content.DialogInterface.OnCancelListener
{
    DialogCancelListener(Radio91848 activity)
    {
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialog)
    {
        activity.showingTrackInfo = false;
    }

    final Radio91848 activity;
}
