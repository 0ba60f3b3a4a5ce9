/*
 * Scrolls the given ScrollView to the vertical offset in radio.trackInfoScrollY, reading that
 * value when run rather than when constructed.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

final class Radio91824ScrollRunnable implements Runnable {
    final Radio91824 radio;
    final ScrollView view;

    Radio91824ScrollRunnable(Radio91824 radio, ScrollView sv) {
        this.radio = radio;
        this.view = sv;
    }

    @Override
    public void run() {
        this.view.scrollTo(0, this.radio.trackInfoScrollY);
    }
}
