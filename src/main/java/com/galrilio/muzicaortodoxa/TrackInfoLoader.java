package com.galrilio.muzicaortodoxa;

/**
 * Fills Radio91819's track info fields from the tags read from a file or asset and opens the info
 * dialog in place of the loading dialog.
 */
final class TrackInfoLoader implements TrackInfoListener
{
    final Radio91819 activity;
    final AudioItem item;

    TrackInfoLoader(Radio91819 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // The loading dialog 3 goes first, and the task is forgotten before dialog 2 opens.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // The title always comes from the item, never from the file's tags.
        activity.trackInfoTitle = item.getTitle();
        // With no tags the dialog still opens, with the item's title and empty tag fields.
        if (info != null)
        {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // File tags bring no stream status.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.scrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }
}
