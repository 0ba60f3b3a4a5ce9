package com.galrilio.muzicaortodoxa;

/**
 * Toggles the time label each run; visibility 0 is VISIBLE and 4 is INVISIBLE.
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
            // autoStartEnabled holds the blink phase here and is inverted after each run.
            if(radio.autoStartEnabled)
                radio.currentTimeView.setVisibility(0);
            else
                radio.currentTimeView.setVisibility(4);
            boolean flag;
            if(!radio.autoStartEnabled)
                flag = true;
            else
                flag = false;
            radio.autoStartEnabled = flag;
        }
    }
}
