/*
 * Shows dialog 2 for one AudioItem with only its title and description, clearing artist, album,
 * year and stream text and resetting the scroll. It first removes dialog 3, drops asyncTask and
 * refreshes now-playing before filling the fields.
 */
package com.galrilio.muzicaortodoxa;

final class RadioTrackFallbackRunnable
    implements Runnable
{

    final Radio91846 radio;
    final AudioItem item;

    RadioTrackFallbackRunnable(Radio91846 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    public final void run()
    {
        radio.removeDialog(3);
        radio.asyncTask = null;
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
