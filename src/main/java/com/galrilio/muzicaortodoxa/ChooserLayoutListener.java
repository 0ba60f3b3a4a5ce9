/*
 * Keeps the chooser popup in step with the view after each global layout, dismissing it when the
 * view is hidden and showing it again, with a sub-UI visibility callback, while the view is shown.
 */
package com.galrilio.muzicaortodoxa;

import android.view.ViewTreeObserver;

// Keeps the shown popup in step with the view's visibility after each layout
final class ChooserLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ActivityChooserView view;

    ChooserLayoutListener(ActivityChooserView view) {
        this.view = view;
    }

    @Override
    public final void onGlobalLayout() {
        // Acts only while the popup is marked as showing; a closed popup is never opened from
        // here.
        if (view.isShowingPopup()) {
            if (!view.isShown()) {
                view.getPopupWindow().dismiss();
            } else {
                view.getPopupWindow().show();
                if (view.actionProvider != null) {
                    view.actionProvider.subUiVisibilityChanged(true);
                }
            }
        }
    }
}
