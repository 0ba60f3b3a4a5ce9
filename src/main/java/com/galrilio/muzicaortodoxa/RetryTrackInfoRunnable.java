package com.galrilio.muzicaortodoxa;

/**
 * Shows track info with only the item's title and link, for when no lookup result is used.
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
        activity.removeDialog(3);
        Radio91850.showRefreshProgress(activity);
        // Cleared before the fields are set, unlike the lookup callbacks, which clear after
        // refreshing.
        Radio91850.clearTrackInfo(activity);

        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoLink = item.getLink();

        Radio91850.refreshTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
