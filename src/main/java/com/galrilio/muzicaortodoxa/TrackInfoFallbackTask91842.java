/*
 * Opens the Radio91842 info dialog using only the item's title and description when no track
 * details are fetched. It clears the task and pending track and blanks the other fields. The
 * scroll is reset to the top.
 */
package com.galrilio.muzicaortodoxa;

/**
 * Fields are set before showDialog(2) so the dialog reads the fallback values and not ones left
 * over from a previous track.
 */
final class TrackInfoFallbackTask91842 implements Runnable {
    final Radio91842 radio;
    final AudioItem item;

    TrackInfoFallbackTask91842(Radio91842 activity, AudioItem playlistItem) {
        radio = activity;
        item = playlistItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrack = null;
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
}
