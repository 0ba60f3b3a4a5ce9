/*
 * Resets Radio91844's showingTrackInfo flag on a dialog button click; the button index is ignored,
 * so every button acts alike.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class DialogClickListener7
    implements android.content.DialogInterface.OnClickListener
{

    final Radio91844 activity;

    DialogClickListener7(Radio91844 radio91844)
    {
        activity = radio91844;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        activity.showingTrackInfo = false;
    }
}
