/*
 * Contract for objects bound to an activity and view, then released.
 */
package com.galrilio.muzicaortodoxa;

import android.app.Activity;
import android.view.View;

public interface ActivityAttachment {
    void attach(Activity activity, View view);

    void detach();
}
