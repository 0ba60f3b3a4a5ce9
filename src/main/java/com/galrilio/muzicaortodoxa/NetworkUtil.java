package com.galrilio.muzicaortodoxa;

import android.content.Context;

/**
 * Answers isOffline as the negation of ScreenUtils.isLargeScreen for the context.
 */
public final class NetworkUtil {
    public static boolean isOffline(Context context) {
        return !ScreenUtils.isLargeScreen(context);
    }
}
