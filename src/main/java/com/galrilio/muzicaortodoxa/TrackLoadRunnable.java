package com.galrilio.muzicaortodoxa;

// ===== AUXILIARY CLASS =====
// Shows the track info dialog with only the item's title and link
final class TrackLoadRunnable implements Runnable {
    final Radio91827 radio;
    final AudioItem item;

    TrackLoadRunnable(Radio91827 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void run() {
        // Remove the loading dialog first
        radio.removeDialog(3);
        // This path never reads tag data, so every field but the title and link is left blank.
        radio.itemLoadTask = null;

        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        // The flag marks the dialog as shown, in the same way as the callback path.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
