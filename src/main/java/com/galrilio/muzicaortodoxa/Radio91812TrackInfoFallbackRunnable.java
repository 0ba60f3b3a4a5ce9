/*
 * Opens dialog 2 for an item without looked-up details. It removes dialog 3, clears the task and
 * pending item, and takes title and description from the item. Artist, album, year and
 * trackInfoShoutcast are blanked, as the callback does for a null result.
 */
package com.galrilio.muzicaortodoxa;

final class Radio91812TrackInfoFallbackRunnable implements Runnable {
    Radio91812TrackInfoFallbackRunnable(Radio91812 activity, AudioItem audioitem) {
        radio = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.soundLoadTask = null;
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio91812 radio;
    final AudioItem item;
}
