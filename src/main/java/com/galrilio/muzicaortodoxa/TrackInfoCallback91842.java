/*
 * Receives track details for one Radio91842 item and fills the info fields. It closes progress
 * dialog 3, clears the task and pending track, resets the scroll, and shows dialog 2.
 */
package com.galrilio.muzicaortodoxa;

final class TrackInfoCallback91842 implements TrackInfoListener {
    final Radio91842 radio;
    final AudioItem item;

    TrackInfoCallback91842(Radio91842 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with blank artist, album and year fields.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The stream-status block is blanked because it applies only to streams.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrack = null;
        radio.showDialog(2);
    }
}
