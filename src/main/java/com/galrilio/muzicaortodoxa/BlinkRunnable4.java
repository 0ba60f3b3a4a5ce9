/*
 * Makes the time label of a Radio91826 blink. Each run first applies the shared blinkVisible flag
 * as the label's visibility and then inverts the flag, so posting it repeatedly alternates between
 * shown and hidden.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

final class BlinkRunnable4 implements Runnable
{

    final Radio91826 radio;

    BlinkRunnable4(Radio91826 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        if(radio.timeCurrentView != null)
        {
            // INVISIBLE keeps the layout space, so nothing shifts.
            if(radio.blinkVisible)
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            else
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            // The flag is inverted only after it has been applied, so the next run shows the
            // opposite state. Nothing happens while timeCurrentView is null, and the flag then
            // stays as it is.
            boolean flag;
            if(!radio.blinkVisible)
                flag = true;
            else
                flag = false;
            radio.blinkVisible = flag;
        }
    }
}
