/*
 * Supplies the rows of an activity chooser list from a RankingHost data model. Each row is either
 * a resolved activity showing its icon and label, or a trailing footer row showing a see-all
 * title. getCount, getItemViewType and getItem share one position scheme: the default activity may
 * be skipped, activity rows are capped at maxActivityCount, and the footer, when enabled, takes
 * the last position. Each setter calls notifyDataSetChanged only when a value actually differs, so
 * the owning list rebuilds its rows. measureContentWidth lifts the cap for a moment to size the
 * widest row across every activity.
 */
package com.galrilio.muzicaortodoxa;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

final class ActivityChooserAdapter extends BaseAdapter {

    /**
     * @category FIELDS
     */
    private static final int MAX_ACTIVITY_COUNT_UNLIMITED = Integer.MAX_VALUE;

    private static final int ITEM_VIEW_TYPE_ACTIVITY = 0;

    private static final int ITEM_VIEW_TYPE_FOOTER = 1;

    /**
     * Reported by getViewTypeCount as the number of view types the list may recycle separately.
     */
    private static final int ITEM_VIEW_TYPE_COUNT = 3;

    /**
     * Owning chooser view: it supplies the context for inflation and the package manager, the
     * observer registered on the data model, and the adapter whose previous model setDataModel
     * reads.
     */
    final ActivityChooserView chooserView;

    private ActivityChooserAdapter(ActivityChooserView chooserView) {
        super();
        this.chooserView = chooserView;
    }

    /**
     * Cap on activity rows; the footer is counted on top of it, so with a cap of 4 and a footer,
     * getCount can reach 5.
     */
    private int maxActivityCount = 4;

    /**
     * When false and the model has a default activity, that activity is left out and every later
     * position shifts by one.
     */
    private boolean showDefaultActivity = true;

    /**
     * Only takes effect on Honeycomb and later, and only for position 0 while the default activity
     * is shown.
     */
    private boolean highlightDefaultActivity;

    private boolean showFooter;

    private RankingHost dataModel;

    /**
     * @category GETTERS & SETTERS
     */
    public final int measureContentWidth() {
        // The user may have specified some of the target not to be shown
        // but we want to measure all of them since after expanding the
        // width of the items should stay the same.
        final int oldMaxActivityCount = maxActivityCount;
        // The cap must be lifted before getCount runs so that every activity is measured. The old
        // cap is restored before returning, and no change notification is sent.
        maxActivityCount = MAX_ACTIVITY_COUNT_UNLIMITED;
        int contentWidth = 0;
        View itemView = null;
        // UNSPECIFIED lets each row report its natural width, unconstrained by any parent.
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int itemCount = getCount();
        for (int i = 0; i < itemCount; i++) {
            // One view is recycled through the loop and no parent is passed. The result is the
            // largest measured width: rows of 120, 180 and 150 pixels give 180.
            itemView = getView(i, itemView, null);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);
            contentWidth = Math.max(contentWidth, itemView.getMeasuredWidth());
        }
        maxActivityCount = oldMaxActivityCount;
        return contentWidth;
    }

    public final void setMaxActivityCount(int maxActivityCount) {
        if (this.maxActivityCount != maxActivityCount) {
            this.maxActivityCount = maxActivityCount;
            notifyDataSetChanged();
        }
    }

    public final void setDataModel(RankingHost dataModel) {
        // The observer is unregistered only while the chooser is shown, matching the condition
        // under which it is registered below.
        final RankingHost oldDataModel = chooserView.adapter.dataModel;

        // Is there a registered observer?
        if (oldDataModel != null && chooserView.isShown()) {
            // If so unregister it.
            try {
                // An IllegalStateException here means the observer was not registered; it is
                // ignored so the swap can continue.
                oldDataModel.unregisterObserver(chooserView.dataSetObserver);
            } catch (IllegalStateException e) {
                // the observer was not registered
            }
        }

        // getCount, getItem and the getters dereference this model, so one must be set before the
        // list asks for rows.
        this.dataModel = dataModel;

        // Verbose but the code is more readable this way...
        if (dataModel != null && chooserView.isShown()) {
            // If we already have a data model and are shown, register it.
            dataModel.registerObserver(chooserView.dataSetObserver);
        }

        notifyDataSetChanged();
    }

    public final void setShowFooterView(boolean showFooterView) {
        if (this.showFooter != showFooterView) {
            this.showFooter = showFooterView;
            notifyDataSetChanged();
        }
    }

    public final void setShowDefaultActivity(boolean showDefaultActivity, boolean highlightDefaultActivity) {
        if (this.showDefaultActivity != showDefaultActivity || this.highlightDefaultActivity != highlightDefaultActivity) {
            this.showDefaultActivity = showDefaultActivity;
            this.highlightDefaultActivity = highlightDefaultActivity;
            notifyDataSetChanged();
        }
    }

    public final ResolveInfo getDefaultActivity() {
        return dataModel.getDefaultInfo();
    }

    public final int getActivityCount() {
        return dataModel.getActivityCount();
    }

    public final int getMaxActivityCount() {
        return maxActivityCount;
    }

    public final RankingHost getDataModel() {
        return dataModel;
    }

    public final boolean isShowDefaultActivity() {
        return showDefaultActivity;
    }

    /**
     * @category OVERRIDES
     */
    @Override
    public final int getCount() {
        // Example: 6 activities, default hidden and present, cap 4, footer on. The count goes from
        // 6 to 5, Math.min gives 4, and the footer makes 5.
        int count = dataModel.getActivityCount();

        if (!showDefaultActivity && dataModel.getDefaultInfo() != null) {
            count--;
        }
        count = Math.min(count, maxActivityCount);

        if (showFooter) {
            count++;
        }

        return count;
    }

    @Override
    public final Object getItem(int position) {
        switch (getItemViewType(position)) {
            case ITEM_VIEW_TYPE_FOOTER:
                return null;
            case ITEM_VIEW_TYPE_ACTIVITY:
                // With the default hidden, adapter position 0 reads model index 1, so model index
                // 0 is the entry left out.
                if (!showDefaultActivity && dataModel.getDefaultInfo() != null) {
                    position++;
                }
                return dataModel.getActivityAt(position);
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public final long getItemId(int position) {
        // The position itself serves as the id, so ids follow positions rather than the activities
        // behind them.
        return position;
    }

    @Override
    public final int getItemViewType(int position) {
        // When enabled, the footer is always the last position, so getCount must already include
        // it.
        if (showFooter && position == getCount() - 1) {
            return ITEM_VIEW_TYPE_FOOTER;
        } else {
            return ITEM_VIEW_TYPE_ACTIVITY;
        }
    }

    @Override
    public final int getViewTypeCount() {
        return ITEM_VIEW_TYPE_COUNT;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View resultView;
        switch (getItemViewType(position)) {
            case ITEM_VIEW_TYPE_FOOTER:
                // A recycled view is reused only if it carries the footer marker id set below;
                // otherwise a fresh row is inflated and tagged.
                if (convertView == null || convertView.getId() != ITEM_VIEW_TYPE_FOOTER) {
                    convertView = LayoutInflater.from(chooserView.getContext())
                            .inflate(R.layout.abs__activity_chooser_view_list_item, parent, false);
                    // The view id doubles as the marker that identifies a footer row for
                    // recycling.
                    convertView.setId(ITEM_VIEW_TYPE_FOOTER);
                    TextView title = (TextView) convertView.findViewById(R.id.abs__title);
                    title.setText(chooserView.context.getString(R.string.activity_chooser_view_see_all));
                }
                return convertView;
            case ITEM_VIEW_TYPE_ACTIVITY:
                // An activity row is reused only when its id matches the list item id; otherwise
                // it is inflated again.
                if (convertView == null || convertView.getId() != R.id.abs__list_item) {
                    convertView = LayoutInflater.from(chooserView.getContext()).
                            inflate(R.layout.abs__activity_chooser_view_list_item, parent, false);
                }

                PackageManager packageManager = chooserView.context.getPackageManager();

                // Set the icon
                ImageView icon = (ImageView) convertView.findViewById(R.id.abs__icon);
                // getItem applies the default-activity shift, so the icon and label come from the
                // matching model entry.
                ResolveInfo activity = (ResolveInfo) getItem(position);
                icon.setImageDrawable(activity.loadIcon(packageManager));

                // Set the title.
                TextView title = (TextView) convertView.findViewById(R.id.abs__title);
                title.setText(activity.loadLabel(packageManager));

                // setActivated exists only from Honeycomb on. The else branch clears the flag so a
                // recycled row does not keep an old highlight.
                if (ActivityChooserView.IS_HONEYCOMB) {
                    if (showDefaultActivity && position == 0 && highlightDefaultActivity) {
                        convertView.setActivated(true);
                    } else {
                        convertView.setActivated(false);
                    }
                }
                resultView = convertView;
                return resultView;
            default:
                throw new IllegalArgumentException();
        }
    }
}
