/*
 * Replaces a view inside its parent with a view newly inflated from a layout resource, at the same
 * child index, and returns the new view. Returns null and changes nothing if the view, the
 * inflater or the parent is missing.
 */
package com.galrilio.muzicaortodoxa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ViewReplacer {

    public static View replaceView(View original, int newLayoutId) {
        View result = null;

        if (original != null) {
            Context context = original.getContext();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                ViewGroup parent = (ViewGroup) original.getParent();
                if (parent != null) {
                    // Recorded before removal; for example, a view at index 2 is replaced by a new
                    // view at index 2.
                    int index = parent.indexOfChild(original);

                    parent.removeView(original);

                    // attachToRoot is false, so the parent supplies layout params and addView
                    // below places the view at the saved index.
                    result = inflater.inflate(newLayoutId, parent, false);

                    parent.addView(result, index);
                }
            }
        }

        return result;
    }
}
