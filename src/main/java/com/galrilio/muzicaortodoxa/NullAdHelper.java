/*
 * Implements AdBannerBase with no ad at all. The size is reported as zero by zero and the banner
 * is never ready. Loading, showing and attaching each return false without touching the activity,
 * view or container passed in.
 */
package com.galrilio.muzicaortodoxa;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullAdHelper extends AdBannerBase
{

    public NullAdHelper()
    {
    }

    @Override
    protected final int getAdHeight()
    {
        return 0;
    }

    @Override
    protected final int getAdWidth()
    {
        return 0;
    }

    @Override
    protected final boolean isReady()
    {
        return false;
    }

    @Override
    public final boolean loadAd(Activity activity)
    {
        return false;
    }

    @Override
    protected final boolean showAd(Activity activity, View view)
    {
        return false;
    }

    @Override
    public final boolean attachAd(Activity activity, ViewGroup viewGroup, AdContainer container)
    {
        return false;
    }
}
