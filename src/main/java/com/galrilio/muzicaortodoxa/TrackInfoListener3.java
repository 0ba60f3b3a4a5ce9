/*
 * Receives looked-up tag info for one item, closes dialog 3 and clears the pending task. It then
 * fills the activity's track-info fields and opens dialog 2.
 */
package com.galrilio.muzicaortodoxa;

final class TrackInfoListener3
        implements TrackInfoListener {

    final Radio91841 radio;
    final AudioItem item;

    TrackInfoListener3(Radio91841 activity, AudioItem currentItem) {
        radio = activity;
        item = currentItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio91841.clearTrackInfoTask(radio);

        radio.trackInfoTitle = item.getTitle();

        // A null result blanks artist, album and year, and the dialog still opens with the title
        // and description.
        if (info != null) {
            radio.trackInfoArtist = info.getArtist();
            radio.trackInfoAlbum = info.getAlbum();
            radio.trackInfoYear = info.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // Cleared so that stream lines from an earlier metadata result are not shown with file
        // tags.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();

        Radio91841.resetScrollY(radio);
        radio.showingTrackInfo = true;
        Radio91841.clearTrackInfoItem(radio);

        radio.showDialog(2);
    }
}
