/*
 * Marks the Radio91842 track-info dialog as closed when any of its buttons is clicked.
 */
package com.galrilio.muzicaortodoxa;

import android.content.DialogInterface;

final class DialogClickListener91842 implements DialogInterface.OnClickListener {
    final Radio91842 radio;

    DialogClickListener91842(Radio91842 activity) {
        radio = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
