/*
 * Marks the Radio91843 track-info dialog as closed when any of its buttons is clicked.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class DialogClickListener91843 implements DialogInterface.OnClickListener {
    final Radio91843 radio;

    DialogClickListener91843(Radio91843 activity) {
        radio = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
