/*
 * Shows track info that has been looked up for an item. It removes dialog 3 and clears the task,
 * takes the title and description from the item and artist, album and year from the info, then
 * shows dialog 2.
 */
package com.galrilio.muzicaortodoxa;

final class Radio91812TrackInfoCallback implements TrackInfoListener {
    Radio91812TrackInfoCallback(Radio91812 activity, AudioItem audioitem) {
        radio = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.soundLoadTask = null;
        radio.trackInfoTitle = item.getTitle();
        // A null result sets artist, album and year to empty strings, so the dialog still opens
        // with just the item's title and description.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.getArtist();
            radio.trackInfoAlbum = trackinfo.getAlbum();
            radio.trackInfoYear = trackinfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        // The offset is reset to 0 so that a new dialog does not reuse the scroll position of an
        // earlier one.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackInfoItem = null;
        radio.showDialog(2);
    }

    final Radio91812 radio;
    final AudioItem item;
}
