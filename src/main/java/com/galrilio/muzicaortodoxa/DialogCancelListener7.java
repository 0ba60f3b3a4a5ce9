/*
 * Resets Radio91844's showingTrackInfo flag when the dialog it is attached to is cancelled, for
 * example with the back key.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class DialogCancelListener7
    implements android.content.DialogInterface.OnCancelListener
{

    final Radio91844 activity;

    DialogCancelListener7(Radio91844 radio91844)
    {
        activity = radio91844;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        activity.showingTrackInfo = false;
    }
}
