package com.galrilio.muzicaortodoxa;

import android.view.View;

final class BlinkRunnableAlt3
    implements Runnable
{

    BlinkRunnableAlt3(Radio91834 radio)
    {
        this.radio = radio;
    }

    /**
     * Toggles between VISIBLE and INVISIBLE each time it runs. Does nothing if the view is
     * gone.
     */
    public final void run()
    {
        if(radio.timeCurrentView != null)
        {
            if(radio.blinkViewHidden)
            {
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else
            {
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            radio.blinkViewHidden = !radio.blinkViewHidden;
        }
    }

    final Radio91834 radio;
}
