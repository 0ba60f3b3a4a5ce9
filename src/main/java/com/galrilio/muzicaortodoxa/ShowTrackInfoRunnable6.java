package com.galrilio.muzicaortodoxa;

/**
 * Shows the track-info dialog with only title and details, without any lookup.
 */
final class ShowTrackInfoRunnable6 implements Runnable {
    final Radio91838 activity;
    final AudioItem item;

    ShowTrackInfoRunnable6(Radio91838 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public final void run() {
        activity.removeDialog(3);
        Radio91838.clearTrackInfoState(activity);
        // Here views refresh before the fields are set, unlike the lookup callbacks.
        Radio91838.refreshTrackInfoViews(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDetails = item.getDetails();
        Radio91838.prepareTrackInfoDialog(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
