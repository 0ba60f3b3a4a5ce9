package com.galrilio.muzicaortodoxa;

/**
 * Fills Radio91851's track info dialog from the tags read from a file or an asset and opens it in
 * place of the progress dialog 3.
 */
final class TrackLoadListener implements TrackInfoListener {
    TrackLoadListener(Radio91851 activity, AudioItem audioitem) {
        radio = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // The progress dialog 3 goes first; gettingTrackInfo is cleared only just before dialog 2
        // opens.
        radio.removeDialog(3);
        radio.infoTask = null;
        // The title always comes from the item, never from the file's tags.
        radio.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with the title from the item and empty tag fields.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.getArtist();
            radio.trackInfoAlbum = trackinfo.getAlbum();
            radio.trackInfoYear = trackinfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Tag lookups never carry stream statistics.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.gettingTrackInfo = null;
        radio.showDialog(2);
    }

    final Radio91851 radio;
    final AudioItem item;
}
