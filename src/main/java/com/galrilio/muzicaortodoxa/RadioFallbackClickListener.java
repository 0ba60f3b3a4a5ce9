/*
 * Sets showingTrackInfo on Radio91846 back to false for a click on any dialog button, ignoring the
 * index; RadioFallbackCancelListener covers cancellation.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class RadioFallbackClickListener
    implements android.content.DialogInterface.OnClickListener
{

    final Radio91846 radio;

    RadioFallbackClickListener(Radio91846 radio1)
    {
        radio = radio1;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        radio.showingTrackInfo = false;
    }
}
