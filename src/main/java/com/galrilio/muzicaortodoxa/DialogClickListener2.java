/*
 * Clears Radio91826's showingTrackInfo flag when any dialog button is clicked; the button index is
 * ignored.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class DialogClickListener2 implements android.content.DialogInterface.OnClickListener
{

    final Radio91826 radio;

    DialogClickListener2(Radio91826 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        radio.showingTrackInfo = false;
    }
}
