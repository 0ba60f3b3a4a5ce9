/*
 * Shows track info from the item alone, with no lookup result. It removes dialog 3, ends the
 * pending task and item, and sets the title and description from the item. Artist, album, year and
 * stream text are blanked, the scroll is reset, and then dialog 2 is shown.
 */
package com.galrilio.muzicaortodoxa;

final class ShowTrackInfoRunnable6 implements Runnable {
    final Radio91838 activity;
    final AudioItem item;

    ShowTrackInfoRunnable6(Radio91838 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // Here the item is cleared before the fields are set, unlike the lookup callbacks.
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        // Every other field is blanked so that nothing from an earlier lookup is shown.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
