/*
 * Clears the radio's showingTrackInfo flag whenever the dialog it is attached to gets cancelled,
 * such as by the back key.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class DialogCancelListener4
    implements android.content.DialogInterface.OnCancelListener
{

    DialogCancelListener4(Radio91833 radio)
    {
        this.radio = radio;
    }

    public final void onCancel(DialogInterface dialoginterface)
    {
        radio.showingTrackInfo = false;
    }

    final Radio91833 radio;
}
