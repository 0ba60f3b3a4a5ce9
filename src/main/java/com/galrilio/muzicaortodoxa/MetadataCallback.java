/*
 * Receives a track-info lookup result for a Radio91849. It fills the activity's trackInfo fields
 * from the result and the stored item, clears the lookup state, and then shows dialog 2.
 */
package com.galrilio.muzicaortodoxa;

final class MetadataCallback implements TrackInfoListener {

    final Radio91849 activity;
    final AudioItem item;

    MetadataCallback(Radio91849 radio, AudioItem audioItem) {
        super();
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.asyncTask = null;
        activity.trackInfoTitle = item.getTitle();

        // A null result still shows the dialog, with artist, album and year blank.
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
        activity.trackInfoDescription = item.getDescription();

        // Reset to 0 so ScrollToPosition starts the info view at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.gettingTrackInfo = null;
        activity.showDialog(2);
    }
}
