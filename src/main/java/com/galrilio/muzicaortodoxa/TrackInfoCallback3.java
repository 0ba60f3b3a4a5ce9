package com.galrilio.muzicaortodoxa;

/**
 * Fills the track-info dialog from a tag lookup; a null result leaves artist, album and year
 * blank.
 */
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
    public final void onTrackInfoReceived(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Radio91820.resetTrackInfo(activity);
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
        // Tag lookups have no stream statistics, so that section is emptied.
        activity.trackInfoShoutcast = "";
        activity.trackInfoExtra = item.getDescription();
        Radio91820.prepareTrackInfoDialog(activity);
        activity.showingTrackInfo = true;
        Radio91820.clearTrackInfoFields(activity);
        activity.showDialog(2);
    }
}
