/*
 * Forwards data-set change notifications to the chooser view by calling
 * ActivityChooserView.access$2800 after the base observer's handling.
 */
package com.galrilio.muzicaortodoxa;

import android.database.DataSetObserver;

final class ActivityChooserDataObserver extends DataSetObserver {
	final ActivityChooserView view;

	ActivityChooserDataObserver(ActivityChooserView v) {
		super();
		view = v;
	}

	@Override
	public final void onChanged() {
		super.onChanged();
		ActivityChooserView.access$2800(view);
	}
}
