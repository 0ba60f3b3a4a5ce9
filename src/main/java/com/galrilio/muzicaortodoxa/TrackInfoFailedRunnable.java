/*
 * Runs when a Radio91818 tag lookup fails. It removes progress dialog 3, clears the loader and the
 * item it was asking about, and fills the info fields with the item's title and description and
 * every tag field empty. It then resets listScrollY and opens dialog 2.
 */
package com.galrilio.muzicaortodoxa;

/**
 * Opens Radio91818's track info dialog with only the item's title and description, when its tags
 * cannot be read.
 */
final class TrackInfoFailedRunnable implements Runnable {
    final AudioItem item;
    final Radio91818 activity;

    TrackInfoFailedRunnable(Radio91818 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first; dialog 2 opens only after every field is set.
        this.activity.removeDialog(3);
        this.activity.trackInfoLoader = null;
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.listScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
