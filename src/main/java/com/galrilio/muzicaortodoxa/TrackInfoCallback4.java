package com.galrilio.muzicaortodoxa;

// ===== AUXILIARY CLASS =====
// Callback that shows the track info dialog once the track info has been read
final class TrackInfoCallback4 implements TrackInfoListener {
    final Radio91827 radio;
    final AudioItem item;

    TrackInfoCallback4(Radio91827 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Remove the loading dialog now that we have the data to show
        radio.removeDialog(3);
        // The old fields are cleared before the new ones are set, so nothing from the previous
        // track is left over.
        radio.itemLoadTask = null;

        radio.trackInfoTitle = item.getTitle();
        // A null info still opens the dialog, with the title and link and blank artist, album and
        // year.
        if (info != null) {
            radio.trackInfoArtist = info.getArtist();
            radio.trackInfoAlbum = info.getAlbum();
            radio.trackInfoYear = info.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();

        // Now show the dialog with the data
        radio.trackInfoScrollY = 0;
        // This flag is set before the dialog opens; the cancel and click listeners clear it again.
        radio.showingTrackInfo = true;

        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }
}
