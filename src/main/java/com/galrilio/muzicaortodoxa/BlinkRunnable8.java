package com.galrilio.muzicaortodoxa;

import android.view.View;

final class BlinkRunnable8
    implements Runnable
{

    BlinkRunnable8(Radio91833 radio)
    {
        this.radio = radio;
    }

    /**
     * Each run flips the time view between visible and invisible; posting it repeatedly makes
     * the view blink.
     */
    public final void run()
    {
        if(radio.timeCurrentView != null)
        {
            if(radio.fullscreenMode)
            {
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else
            {
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            radio.fullscreenMode = !radio.fullscreenMode;
        }
    }

    final Radio91833 radio;
}
