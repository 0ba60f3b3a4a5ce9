/*
 * Shows the info dialog for one item using only its title and description: closes dialog 3, clears
 * the pending load, blanks the other fields, resets the scroll and opens dialog 2.
 */
package com.galrilio.muzicaortodoxa;

final class Radio91817ShowInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio91817 activity;

    Radio91817ShowInfoRunnable(Radio91817 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);

        this.activity.loadTask = null;
        // Both load markers are cleared before the dialog opens, as the callbacks do.
        this.activity.trackInfoItem = null;

        this.activity.trackTitle = this.item.getTitle();
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.getDescription();

        this.activity.trackInfoScrollY = 0;

        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
