package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

/**
 * Any button on Radio91851's track info dialog clears the flag that marks it as shown.
 */
final class Radio91851TrackInfoOkListener implements DialogInterface.OnClickListener {
    Radio91851TrackInfoOkListener(Radio91851 activity) {
        radio = activity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        // The button index is ignored, so every button behaves the same.
        radio.showingTrackInfo = false;
    }

    final Radio91851 radio;
}
