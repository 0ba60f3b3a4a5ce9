/*
 * Receives the track-info lookup result for one AudioItem and fills Radio91826's trackInfo fields,
 * then shows dialog 2. Title and description always come from the item. Artist, album and year
 * come from trackinfo, or are blanked when it is null.
 */
package com.galrilio.muzicaortodoxa;

final class MetadataHandler implements TrackInfoListener
{

    final Radio91826 radio;
    final AudioItem item;

    MetadataHandler(Radio91826 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.getTitle();
        if(trackinfo != null)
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
        // The stream statistics text is always blanked on this path, so text from an earlier
        // stream lookup does not reappear.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        // The scroll position restarts at the top. The showing flag and the cleared pending item
        // are set before showDialog opens the dialog.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
