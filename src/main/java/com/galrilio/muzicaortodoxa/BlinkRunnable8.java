package com.galrilio.muzicaortodoxa;

final class BlinkRunnable8
    implements Runnable
{

    BlinkRunnable8(Radio91833 radio)
    {
        this.radio = radio;
    }

    /**
     * Each run flips blinkView between visible (0) and invisible (4); posting it repeatedly makes
     * the view blink.
     */
    public final void run()
    {
        if(radio.blinkView != null)
        {
            if(radio.blinkViewHidden)
            {
                radio.blinkView.setVisibility(0);
            } else
            {
                radio.blinkView.setVisibility(4);
            }
            radio.blinkViewHidden = !radio.blinkViewHidden;
        }
    }

    final Radio91833 radio;
}
