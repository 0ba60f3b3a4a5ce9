package com.galrilio.muzicaortodoxa;

import android.app.Activity;

/**
 * What a station screen needs done once, when it is created: its window set up as the station
 * screens share it (a full colour window, so the frosted list background shows without banding).
 */
final class StartupTasks {

    private StartupTasks() {
    }

    /**
     * Only the window settings are applied; each station screen calls this once when it is
     * created.
     */
    static void run(Activity activity) {
        WindowHelper.applySettings(activity);
    }
}
