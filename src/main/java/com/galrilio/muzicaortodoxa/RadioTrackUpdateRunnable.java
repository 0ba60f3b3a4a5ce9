/*
 * Radio91845 counterpart of RadioTrackFallbackRunnable: it removes dialog 3, clears infoTask,
 * refreshes now-playing, then shows dialog 2 with only the item's title and description and the
 * scroll reset to 0.
 */
package com.galrilio.muzicaortodoxa;

final class RadioTrackUpdateRunnable
    implements Runnable
{

    final Radio91845 radio;
    final AudioItem item;

    RadioTrackUpdateRunnable(Radio91845 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    public final void run()
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.updateNowPlaying();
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
