/*
 * Shows track info for an AudioItem without any fetched metadata. It clears the pending task and
 * item, fills title and description from the item, blanks artist, album, year and statistics,
 * resets the scroll and shows dialog 2.
 */
package com.galrilio.muzicaortodoxa;

final class TrackInfoFallbackRunnable
    implements Runnable
{

    final Radio91826 radio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Radio91826 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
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
