/*
 * Clears the radio's showingTrackInfo flag when any button of its dialog is clicked; which button
 * is ignored.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class DialogClickListener4
    implements android.content.DialogInterface.OnClickListener
{

    DialogClickListener4(Radio91833 radio)
    {
        this.radio = radio;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        radio.showingTrackInfo = false;
    }

    final Radio91833 radio;
}
