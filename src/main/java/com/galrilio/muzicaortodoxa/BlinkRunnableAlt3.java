package com.galrilio.muzicaortodoxa;

final class BlinkRunnableAlt3
    implements Runnable
{

    BlinkRunnableAlt3(Radio91834 radio)
    {
        this.radio = radio;
    }

    /**
     * Toggles between VISIBLE (0) and INVISIBLE (4) each time it runs. Does nothing if the view is
     * gone.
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

    final Radio91834 radio;
}
