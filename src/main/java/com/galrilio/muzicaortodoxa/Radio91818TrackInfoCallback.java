/*
 * Completion callback of a tag lookup for one item: it closes progress dialog 3 and forgets the
 * loader, fills the activity's track info fields from the item and the tags, then opens dialog 2.
 */
package com.galrilio.muzicaortodoxa;

/**
 * Handles the tags read from a file or asset: closes the loading dialog, fills the track info
 * fields and opens the info dialog.
 */
final class Radio91818TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Radio91818 activity;

    Radio91818TrackInfoCallback(Radio91818 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.trackInfoLoader = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than left over from an earlier item.
        if (info != null) {
            this.activity.trackInfoArtist = info.getArtist();
            this.activity.trackInfoAlbum = info.getAlbum();
            this.activity.trackInfoYear = info.getYear();
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        // The scroll offset is reset so the new dialog starts at its top.
        this.activity.listScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoItem = null;
        this.activity.showDialog(2);
    }
}
