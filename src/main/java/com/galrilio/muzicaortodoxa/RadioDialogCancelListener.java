/*
 * Sets showingTrackInfo on Radio91845 back to false when the dialog it listens to is cancelled;
 * RadioDialogOkListener covers the button path.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class RadioDialogCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    final Radio91845 radio;

    RadioDialogCancelListener(Radio91845 radio1)
    {
        radio = radio1;
    }

    public final void onCancel(DialogInterface dialoginterface)
    {
        radio.showingTrackInfo = false;
    }
}
