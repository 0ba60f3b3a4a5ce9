/*
 * Receives tag-style track info for one item, removes the loading dialog, fills the activity's
 * track info fields from the result or with blanks, and shows dialog 2.
 */
package com.galrilio.muzicaortodoxa;

final class TrackInfoCallback22 implements TrackInfoListener {
    final Radio91828 radio;
    final AudioItem item;

    TrackInfoCallback22(Radio91828 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Remove the loading dialog now that we have the data to show
        radio.removeDialog(3);
        // Clearing loadTask makes a later cancel of the loading dialog do nothing.
        radio.loadTask = null;

        // Now show the dialog with the data
        radio.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with empty artist, album and year.
        if (info != null) {
            radio.trackInfoArtist = info.getArtist();
            radio.trackInfoAlbum = info.getAlbum();
            radio.trackInfoYear = info.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The stream status text is always blanked, since this path carries no stream metadata.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();

        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;

        // The pending item is cleared just before the dialog is shown.
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
