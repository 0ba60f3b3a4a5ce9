package com.galrilio.muzicaortodoxa;

/**
 * Fills the track info fields from a lookup result and opens dialog 2, replacing the progress
 * dialog 3.
 */
final class MetadataCallback2 implements TrackInfoListener {

    final Radio91850 activity;
    final AudioItem item;

    MetadataCallback2(Radio91850 radio, AudioItem audioItem) {
        super();
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Radio91850.showRefreshProgress(activity);
        // The title always comes from the item, since the lookup result carries no title here.
        activity.trackInfoTitle = item.getTitle();

        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.getArtist();
            activity.trackInfoAlbum = trackInfo.getAlbum();
            activity.trackInfoYear = trackInfo.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoLink = item.getLink();

        // The fields must be set before refreshing, and the flag before showing dialog 2.
        Radio91850.refreshTrackInfo(activity);
        activity.showingTrackInfo = true;
        Radio91850.clearTrackInfo(activity);
        activity.showDialog(2);
    }
}
