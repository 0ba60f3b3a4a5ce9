/*
 * Same as RadioDialogCancelListener but for Radio91846: cancelling the dialog it listens to sets
 * showingTrackInfo back to false.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class RadioFallbackCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    final Radio91846 radio;

    RadioFallbackCancelListener(Radio91846 radio1)
    {
        radio = radio1;
    }

    public final void onCancel(DialogInterface dialoginterface)
    {
        radio.showingTrackInfo = false;
    }
}
