/*
 * Receives track details for one Radio91843 item, copies them into the info fields and opens
 * dialog 2. It first closes dialog 3 and clears the task, the pending item and the scroll offset.
 */
package com.galrilio.muzicaortodoxa;

final class TrackInfoCallback91843 implements TrackInfoListener {
    final Radio91843 radio;
    final AudioItem item;

    TrackInfoCallback91843(Radio91843 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.getTitle();
        // A null result still shows the dialog, with empty artist, album and year fields.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The stream-status block is blanked so text from an earlier stream does not carry over.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.scrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
