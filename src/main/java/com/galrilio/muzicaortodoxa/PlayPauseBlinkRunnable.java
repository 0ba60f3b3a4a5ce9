/*
 * Toggles the current-time view between visible and invisible on each run, using modeFlag as the
 * phase: the view is made visible while modeFlag is true, then the flag is flipped; a null view
 * leaves everything unchanged.
 */
package com.galrilio.muzicaortodoxa;

import android.view.View;

final class PlayPauseBlinkRunnable
    implements Runnable
{

    final Radio91846 radio;

    PlayPauseBlinkRunnable(Radio91846 radio1)
    {
        radio = radio1;
    }

    public final void run()
    {
        boolean flag = false;
        if (radio.timeCurrentView != null)
        {
            if (radio.modeFlag)
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            else
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            Radio91846 radio91846 = radio;
            if (!radio.modeFlag)
                flag = true;
            radio91846.modeFlag = flag;
        }
    }
}
