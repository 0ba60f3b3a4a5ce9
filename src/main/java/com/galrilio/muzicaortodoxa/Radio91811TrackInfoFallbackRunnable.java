package com.galrilio.muzicaortodoxa;

/**
 * Opens the track info dialog with only the item's title and extra info, all tag fields left
 * empty.
 */
final class Radio91811TrackInfoFallbackRunnable implements Runnable {
    Radio91811TrackInfoFallbackRunnable(Radio91811 activity, AudioItem audioitem) {
        radio = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio91811.resetTrackInfoState(radio);
        // Here the info is prepared before the fields are filled, unlike the tag callback, which
        // prepares after.
        Radio91811.prepareTrackInfo(radio);
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoExtra = item.getExtraInfo();
        Radio91811.updateTrackInfoView(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio91811 radio;
    final AudioItem item;
}
