/*
 * Radio91845 counterpart of RadioFallbackInfoCallback: it removes dialog 3, clears infoTask, fills
 * the title and description from the item and artist, album and year from the result, then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.galrilio.muzicaortodoxa;

final class RadioTrackInfoCallback2 implements TrackInfoListener
{

    final Radio91845 radio;
    final AudioItem item;

    RadioTrackInfoCallback2(Radio91845 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoTitle = item.getTitle();
        // A null result clears the three fields, so values from a previous track do not carry
        // over.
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
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.updateNowPlaying();
        radio.showDialog(2);
    }
}
