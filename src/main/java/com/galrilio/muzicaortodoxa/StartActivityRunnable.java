/*
 * Holds a context and intent and calls startActivity when run, so the start can be deferred, for
 * example by posting this Runnable.
 */
package com.galrilio.muzicaortodoxa;

import android.content.Context;
import android.content.Intent;

public final class StartActivityRunnable implements Runnable {
    private final Context context;
    private final Intent intent;

    public StartActivityRunnable(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    public final void run() {
        context.startActivity(intent);
    }
}
