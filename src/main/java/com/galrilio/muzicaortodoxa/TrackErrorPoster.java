package com.galrilio.muzicaortodoxa;

/**
 * Opens Radio91851's track info dialog with only the item's title and description, all tag fields
 * left empty.
 */
final class TrackErrorPoster implements Runnable {
    TrackErrorPoster(Radio91851 activity, AudioItem audioitem) {
        radio = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        // The progress dialog 3 goes first, and the lookup task and gettingTrackInfo are forgotten
        // before dialog 2 opens.
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.gettingTrackInfo = null;
        radio.trackInfoTitle = item.getTitle();
        // Emptied so no tags or stream status from an earlier lookup remain.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio91851 radio;
    final AudioItem item;
}
