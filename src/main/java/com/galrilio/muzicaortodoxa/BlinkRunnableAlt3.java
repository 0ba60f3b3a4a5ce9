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
        if(radio.timeCurrentView != null)
        {
            if(radio.blinkViewHidden)
            {
                radio.timeCurrentView.setVisibility(0);
            } else
            {
                radio.timeCurrentView.setVisibility(4);
            }
            radio.blinkViewHidden = !radio.blinkViewHidden;
        }
    }

    final Radio91834 radio;
}
