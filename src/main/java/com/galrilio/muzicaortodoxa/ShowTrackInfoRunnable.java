/*
 * Shows dialog 2 for an item using only its title and description. It removes dialog 3, drops the
 * pending task and item, blanks the artist, album, year and stream fields, and resets the scroll
 * offset to 0. It sets showingTrackInfo before calling showDialog.
 */
package com.galrilio.muzicaortodoxa;

final class ShowTrackInfoRunnable
    implements Runnable
{
    ShowTrackInfoRunnable(Radio91848 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Radio91848 activity;
    final AudioItem item;
}
