/*
 * Receives a track-info lookup result and fills the activity's track-info fields from it. It then
 * ends the lookup and shows dialog 2. The title and description always come from the item, while
 * artist, album and year come from the result.
 */
package com.galrilio.muzicaortodoxa;

final class TrackDetailsCallback implements TrackInfoListener {
    final Radio91838 activity;
    final AudioItem item;

    TrackDetailsCallback(Radio91838 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.getTitle();
        // A null result blanks artist, album and year instead of leaving earlier values.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.getArtist();
            activity.trackInfoAlbum = trackInfo.getAlbum();
            activity.trackInfoYear = trackInfo.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // Track lookups carry no stream data, so that text is cleared and the scroll is reset
        // before the dialog is shown.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }
}
