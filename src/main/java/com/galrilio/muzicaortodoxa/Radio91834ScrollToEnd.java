/*
 * Runnable that scrolls the given ScrollView to x 0 and to the trackInfoScrollY value that
 * Radio91834 holds when it runs, not the value it held when the Runnable was built.
 */
package com.galrilio.muzicaortodoxa;

import android.widget.ScrollView;

final class Radio91834ScrollToEnd implements Runnable {
    final Radio91834 radio;
    final ScrollView view;
    
    Radio91834ScrollToEnd(Radio91834 param, ScrollView scrollView) {
        super();
        this.radio = param;
        this.view = scrollView;
    }
    
    @Override
    public void run() {
        this.view.scrollTo(0, this.radio.trackInfoScrollY);
    }
}
