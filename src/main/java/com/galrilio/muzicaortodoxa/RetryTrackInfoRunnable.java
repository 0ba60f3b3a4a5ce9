/*
 * Clears the lookup state of a Radio91850 and shows dialog 2 with the item's title and
 * description, leaving artist, album, year and stream details blank.
 */
package com.galrilio.muzicaortodoxa;

/**
 * Shows track info with only the item's title and description, for when no lookup result is used.
 */
final class RetryTrackInfoRunnable implements Runnable {

    final Radio91850 activity;
    final AudioItem item;

    RetryTrackInfoRunnable(Radio91850 radio, AudioItem audioItem) {
        super();
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // The task is cleared before the dialog is shown, so CancelTaskOnDismiss2 afterwards finds
        // nothing to cancel.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;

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
}
