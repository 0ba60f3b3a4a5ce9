/*
 * Routes the chooser's button clicks, long clicks, list item clicks and popup dismissal back into
 * the ActivityChooserView it holds. A plain click on the default button launches that activity,
 * and the overflow button opens the popup in launch mode. A long click on the default button opens
 * the popup in selection mode, where picking a row makes it the new default instead of launching
 * it. The view's isSelectingDefaultActivity flag carries that mode from the button handlers to
 * onItemClick.
 */
package com.galrilio.muzicaortodoxa;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

final class ActivityChooserClickListener
    implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, PopupWindow.OnDismissListener
{

    public final void onClick(View view1)
    {
        // Any view other than the two buttons throws, so this listener must be attached only to
        // them.
        if(view1 == view.defaultActivityButton)
        {
            view.dismissPopup();
            ResolveInfo resolveinfo = view.adapter.getDefaultActivity();
            // The default activity is turned back into its model index so the data model can build
            // the launch intent; a null intent starts nothing.
            int j = view.adapter.getDataModel().getActivityIndex(resolveinfo);
            Intent intent1 = view.adapter.getDataModel().chooseActivity(j);
            if(intent1 != null)
                view.context.startActivity(intent1);
        } else
        if(view1 == view.expandActivityOverflowButton)
        {
            view.isSelectingDefaultActivity = false;
            ActivityChooserView.showPopup(view, view.initialActivityCount);
        } else
        {
            throw new IllegalArgumentException();
        }
    }

    public final void onDismiss()
    {
        if(view.onDismissListener != null)
            view.onDismissListener.onDismiss();
        if(view.provider != null)
            view.provider.subUiVisibilityChanged(false);
    }

    public final void onItemClick(AdapterView adapterview, View view1, int i, long l)
    {
        // Type 1 is the row that expands the popup to list every activity; type 0 is an activity
        // row, and any other type throws.
        switch(((ActivityChooserAdapter)adapterview.getAdapter()).getItemViewType(i))
        {
        case 1:
            ActivityChooserView.showPopup(view, Integer.MAX_VALUE);
            break;

        case 0:
            view.dismissPopup();
            if(view.isSelectingDefaultActivity)
            {
                // In selection mode row 0 changes nothing; only later rows become the default.
                if(i > 0)
                    view.adapter.getDataModel().setDefaultActivity(i);
            } else
            {
                int j = i;
                // When the adapter hides the default activity, row i maps to model index i + 1, so
                // row 0 launches model entry 1.
                if(!view.adapter.isShowDefaultActivity())
                    j = i + 1;
                Intent intent = view.adapter.getDataModel().chooseActivity(j);
                if(intent != null)
                    view.context.startActivity(intent);
            }
            break;

        default:
            throw new IllegalArgumentException();
        }
    }

    public final boolean onLongClick(View view1)
    {
        if(view1 == view.defaultActivityButton)
        {
            // With no activities the long click is still consumed, but no popup opens.
            if(view.adapter.getCount() > 0)
            {
                view.isSelectingDefaultActivity = true;
                ActivityChooserView.showPopup(view, view.initialActivityCount);
            }
            return true;
        } else
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * The chooser view whose buttons, adapter, popup and listeners every handler here acts on.
     */
    final ActivityChooserView view;

    private ActivityChooserClickListener(ActivityChooserView activitychooserview)
    {
        view = activitychooserview;
    }

    /**
     * The byte argument is unused; this constructor only delegates to the private one.
     */
    ActivityChooserClickListener(ActivityChooserView activitychooserview, byte byte0)
    {
        this(activitychooserview);
    }
}
