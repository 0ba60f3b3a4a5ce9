/*
 * Receives track info for one item, closes dialog 3, clears the pending load and fills the
 * activity's info fields from the item and the result, then opens dialog 2.
 */
package com.galrilio.muzicaortodoxa;

final class Radio91817TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Radio91817 activity;

    Radio91817TrackInfoCallback(Radio91817 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);

        this.activity.loadTask = null;

        this.activity.trackTitle = this.item.getTitle();
        // A null result leaves artist, album and year blank, so the dialog still opens with the
        // title and description.
        if (info != null) {
            this.activity.trackArtist = info.getArtist();
            this.activity.trackAlbum = info.getAlbum();
            this.activity.trackYear = info.getYear();
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }

        // Blanked because this path has no stream metadata to show.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.getDescription();

        this.activity.trackInfoScrollY = 0;

        this.activity.showingTrackInfo = true;
        this.activity.trackInfoItem = null;

        this.activity.showDialog(2);
    }
}
