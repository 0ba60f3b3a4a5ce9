package com.galrilio.muzicaortodoxa;

/**
 * Opens Radio91852's track info dialog with only the item's title and description, all tag fields
 * left empty.
 */
final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Radio91852 activity, AudioItem audioitem) {
        radio = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        // The progress dialog 3 goes first, and both the task and the item asked about are
        // forgotten before dialog 2 opens.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.getTitle();
        // Emptied so nothing from the previous track remains in the dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio91852 radio;
    final AudioItem item;
}
