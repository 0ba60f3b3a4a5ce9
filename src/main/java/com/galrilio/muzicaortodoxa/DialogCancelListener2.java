/*
 * Clears Radio91826's showingTrackInfo flag when the dialog it listens to is cancelled, for
 * example by the back key.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class DialogCancelListener2 implements android.content.DialogInterface.OnCancelListener
{

    final Radio91826 radio;

    DialogCancelListener2(Radio91826 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        radio.showingTrackInfo = false;
    }
}
