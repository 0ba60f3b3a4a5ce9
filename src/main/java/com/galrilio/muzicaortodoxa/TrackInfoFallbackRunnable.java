package com.galrilio.muzicaortodoxa;

/**
 * Shows the info dialog with only the item's title and extra info when no metadata is available.
 */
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
        Radio91826.resetTrackInfo(radio);
        // Unlike the handlers, prepare runs here before the fields are set.
        Radio91826.prepareTrackInfo(radio);
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoExtra = item.getExtraInfo();
        Radio91826.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
