/*
 * Opens the Radio91843 info dialog using only the item's title and description when no details are
 * fetched. It drops the task and pending item, blanks the rest, and resets the scroll.
 */
package com.galrilio.muzicaortodoxa;

/**
 * Every field is written before showDialog(2) runs, so no values from an earlier track survive.
 */
final class TrackInfoFallbackTask91843 implements Runnable {
    final Radio91843 radio;
    final AudioItem item;

    TrackInfoFallbackTask91843(Radio91843 activity, AudioItem playlistItem) {
        radio = activity;
        item = playlistItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.scrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
