/*
 * Opens the track-info dialog for an item without any lookup. It closes dialog 3, clears the
 * pending task and item, fills only the title and description, blanks the other fields and opens
 * dialog 2.
 */
package com.galrilio.muzicaortodoxa;

final class ShowTrackInfoTask
        implements Runnable {

    final Radio91841 radio;
    final AudioItem item;

    ShowTrackInfoTask(Radio91841 activity, AudioItem currentItem) {
        radio = activity;
        item = currentItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio91841.clearTrackInfoTask(radio);
        Radio91841.clearTrackInfoItem(radio);

        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();

        Radio91841.resetScrollY(radio);
        radio.showingTrackInfo = true;

        // Shown after the fields are assigned, since the dialog displays them.
        radio.showDialog(2);
    }
}
