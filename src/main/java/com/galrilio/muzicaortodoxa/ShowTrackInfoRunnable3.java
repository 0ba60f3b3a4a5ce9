/*
 * Clears trackInfoTask and pendingTrackInfoItem on a Radio91820, then shows dialog 2 with only the
 * item's title and description, leaving the other fields blank.
 */
package com.galrilio.muzicaortodoxa;

final class ShowTrackInfoRunnable3
    implements Runnable
{
    final Radio91820 activity;
    final AudioItem item;

    ShowTrackInfoRunnable3(Radio91820 radio91820, AudioItem audioitem)
    {
        activity = radio91820;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // Reset to 0 so a new dialog starts unscrolled, and showingTrackInfo is set before dialog
        // 2 is requested.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
