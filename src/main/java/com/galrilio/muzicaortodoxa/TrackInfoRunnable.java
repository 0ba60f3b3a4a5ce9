/*
 * Shows the info dialog (2) for an item using only its title and description, after closing dialog
 * 3 and clearing the task and pending item. The artist, album, year and Shoutcast fields are
 * blanked, and the scroll offset is reset to the top.
 */
package com.galrilio.muzicaortodoxa;

final class TrackInfoRunnable
    implements Runnable
{

    TrackInfoRunnable(Radio91833 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    public final void run()
    {
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.pendingItem = null;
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

    final AudioItem item;
    final Radio91833 radio;
}
