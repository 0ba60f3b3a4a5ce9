/*
 * Scrolls the given ScrollView to the vertical offset in radio.trackInfoScrollY, reading that
 * value when run rather than when constructed.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

final class Radio91825ScrollRunnable implements Runnable {
    final Radio91825 radio;
    final ScrollView view;

    Radio91825ScrollRunnable(Radio91825 radio, ScrollView sv) {
        this.radio = radio;
        this.view = sv;
    }

    @Override
    public void run() {
        this.view.scrollTo(0, this.radio.trackInfoScrollY);
    }
}
