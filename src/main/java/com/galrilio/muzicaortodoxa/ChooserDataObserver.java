/*
 * Relays data-set events to ActivityChooserView's b field. A change calls notifyDataSetChanged on
 * it and an invalidation calls notifyDataSetInvalidated, each after the superclass handler.
 */
package com.galrilio.muzicaortodoxa;

import android.database.DataSetObserver;

final class ChooserDataObserver extends DataSetObserver
{

    final ActivityChooserView chooserView;

    ChooserDataObserver(ActivityChooserView activitychooserview)
    {
        chooserView = activitychooserview;
    }

    @Override
    public final void onChanged()
    {
        super.onChanged();
        chooserView.b.notifyDataSetChanged();
    }

    @Override
    public final void onInvalidated()
    {
        super.onInvalidated();
        chooserView.b.notifyDataSetInvalidated();
    }
}
