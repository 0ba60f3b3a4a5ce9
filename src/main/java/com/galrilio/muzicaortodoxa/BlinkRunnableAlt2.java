/*
 * Runs the same blink cycle for Radio91827, using its autoStartEnabled field as the flip-flop, so
 * any other reader of that field sees it change on every run.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

/**
 * Toggles the time label between VISIBLE and INVISIBLE each run.
 */
final class BlinkRunnableAlt2 implements Runnable
{

    final Radio91827 radio;

    BlinkRunnableAlt2(Radio91827 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        if(radio.currentTimeView != null)
        {
            // The visibility follows the flag's value before the flag is inverted below.
            if(radio.autoStartEnabled)
                radio.currentTimeView.setVisibility(View.VISIBLE);
            else
                radio.currentTimeView.setVisibility(View.INVISIBLE);
            boolean flag;
            if(!radio.autoStartEnabled)
                flag = true;
            else
                flag = false;
            radio.autoStartEnabled = flag;
        }
    }
}
