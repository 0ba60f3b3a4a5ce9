/*
 * Sets showingTrackInfo on Radio91845 back to false for a click on any dialog button, ignoring the
 * index i; RadioDialogCancelListener covers cancellation.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class RadioDialogOkListener
    implements android.content.DialogInterface.OnClickListener
{

    final Radio91845 radio;

    RadioDialogOkListener(Radio91845 radio1)
    {
        radio = radio1;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        radio.showingTrackInfo = false;
    }
}
