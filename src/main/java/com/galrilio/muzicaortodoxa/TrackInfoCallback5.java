/*
 * Receives track info looked up for an audio item on Radio91833 and loads it into the activity's
 * info fields, along with the item's title and description, before showing the info dialog. It
 * also clears the running task and the pending item, resets the info scroll position to the top
 * and marks the dialog as showing.
 */
package com.galrilio.muzicaortodoxa;

final class TrackInfoCallback5
    implements TrackInfoListener
{

    TrackInfoCallback5(Radio91833 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    /**
     * Replaces the loading dialog (3) with the info dialog (2). Missing track info leaves the
     * artist, album and year blank rather than null.
     */
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.currentTask = null;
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
        // Track info never fills the Shoutcast block.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
    }

    final AudioItem item;
    final Radio91833 radio;
}
