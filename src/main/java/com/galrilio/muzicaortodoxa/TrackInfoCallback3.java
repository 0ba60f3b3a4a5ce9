/*
 * Handles track tags for one AudioItem on Radio91820. It closes dialog 3, fills the activity's
 * track-info fields and opens dialog 2. The title always comes from the item. Artist, album and
 * year come from the tags, or are blank when none arrived. The stream block is always empty.
 */
package com.galrilio.muzicaortodoxa;

final class TrackInfoCallback3
    implements TrackInfoListener
{
    final Radio91820 activity;
    final AudioItem item;

    TrackInfoCallback3(Radio91820 radio91820, AudioItem audioitem)
    {
        activity = radio91820;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        // Clearing the task lets the cancel listener see that the lookup has finished.
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.getTitle();
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.getArtist();
            activity.trackInfoAlbum = trackinfo.getAlbum();
            activity.trackInfoYear = trackinfo.getYear();
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The pending item is released once its info is shown.
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
