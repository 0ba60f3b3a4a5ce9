/*
 * Reports whether the display counts as large by comparing its height in pixels with 500.
 */
package com.galrilio.muzicaortodoxa;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class ScreenUtils
{

    public ScreenUtils()
    {
    }

    public static boolean isLargeScreen(Context context)
    {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        if (context != null)
        {
            // An Activity reads its metrics from the window's default display; any other context
            // uses its resources' metrics, and a null Resources leaves a blank DisplayMetrics with
            // height 0, which gives false.
            if (context instanceof Activity)
            {
                ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            } else
            {
                Resources resources = context.getResources();
                displaymetrics = new DisplayMetrics();
                if (resources != null)
                    displaymetrics = resources.getDisplayMetrics();
            }
        }
        // A null context returns true without measuring. Example: a heightPixels of 480 gives
        // false, and 800 gives true.
        if (context == null || displaymetrics == null)
            return true;
        return displaymetrics.heightPixels > 500;
    }
}
