package com.galrilio.muzicaortodoxa;

final class TrackInfoRunnable
    implements Runnable
{

    TrackInfoRunnable(Radio91833 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    /**
     * Shows the info dialog using only the item's own title and description; all other fields stay
     * blank.
     */
    public final void run()
    {
        radio.removeDialog(3);
        Radio91833.resetTrackInfo(radio);
        Radio91833.prepareTrackInfoDialog(radio);
        radio.infoTitle = item.getTitle();
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoGenre = "";
        radio.infoStatus = "";
        radio.infoDescription = item.getDescription();
        Radio91833.applyTrackInfoViews(radio);
        radio.trackInfoDialogShown = true;
        radio.showDialog(2);
    }

    final AudioItem item;
    final Radio91833 radio;
}
