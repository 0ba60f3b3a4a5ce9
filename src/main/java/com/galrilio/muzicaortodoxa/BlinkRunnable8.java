package com.galrilio.muzicaortodoxa;

final class BlinkRunnable8
    implements Runnable
{

    BlinkRunnable8(Radio91833 radio)
    {
        this.radio = radio;
    }

    /**
     * Each run flips the time view between visible (0) and invisible (4); posting it repeatedly makes
     * the view blink.
     */
    public final void run()
    {
        if(radio.timeCurrentView != null)
        {
            if(radio.fullscreenMode)
            {
                radio.timeCurrentView.setVisibility(0);
            } else
            {
                radio.timeCurrentView.setVisibility(4);
            }
            radio.fullscreenMode = !radio.fullscreenMode;
        }
    }

    final Radio91833 radio;
}
