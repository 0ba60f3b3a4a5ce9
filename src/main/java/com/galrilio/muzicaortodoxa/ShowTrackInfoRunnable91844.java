/*
 * Opens Radio91844's track-info dialog 2 using only an item's title and description: it closes
 * dialog 3, clears the loader and trackInfoItem, blanks artist, album, year and stream text, and
 * resets the scroll to the top.
 */
package com.galrilio.muzicaortodoxa;

final class ShowTrackInfoRunnable91844
    implements Runnable
{

    final Radio91844 activity;
    final AudioItem item;

    ShowTrackInfoRunnable91844(Radio91844 radio91844, AudioItem audioitem)
    {
        activity = radio91844;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoLoader = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
