/*
 * Receives the track info looked up for one AudioItem and shows it. It removes dialog 3, drops
 * asyncTask, takes title and description from the item and artist, album and year from the result,
 * then sets showingTrackInfo and shows dialog 2.
 */
package com.galrilio.muzicaortodoxa;

final class RadioFallbackInfoCallback implements TrackInfoListener
{

    final Radio91846 radio;
    final AudioItem item;

    RadioFallbackInfoCallback(Radio91846 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.asyncTask = null;
        radio.trackInfoTitle = item.getTitle();
        // A null result clears artist, album and year, so values from an earlier track are not
        // shown.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.getArtist();
            radio.trackInfoAlbum = trackinfo.getAlbum();
            radio.trackInfoYear = trackinfo.getYear();
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        // Resetting the offset to 0 makes the scroll runnables open the text at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.updateNowPlaying();
        radio.showDialog(2);
    }
}
