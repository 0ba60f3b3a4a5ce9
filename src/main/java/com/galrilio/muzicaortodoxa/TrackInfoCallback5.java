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
     * artist, album and genre blank rather than null.
     */
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio91833.resetTrackInfo(radio);
        radio.infoTitle = item.getTitle();
        if(trackinfo != null)
        {
            radio.infoArtist = trackinfo.getArtist();
            radio.infoAlbum = trackinfo.getAlbum();
            radio.infoGenre = trackinfo.getGenre();
        } else
        {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoGenre = "";
        }
        radio.infoStatus = "";
        radio.infoDescription = item.getDescription();
        Radio91833.applyTrackInfoViews(radio);
        radio.trackInfoDialogShown = true;
        Radio91833.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }

    final AudioItem item;
    final Radio91833 radio;
}
