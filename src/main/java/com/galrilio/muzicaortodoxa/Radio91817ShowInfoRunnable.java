package com.galrilio.muzicaortodoxa;

/**
 * Opens the info dialog with only the item's title and description. Every tag and stream field is
 * cleared so nothing from a previous item remains.
 */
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

        Radio91817.hideTrackInfoProgress(this.activity);
        Radio91817.clearTrackInfoState(this.activity);

        this.activity.trackTitle = this.item.getTitle();
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();

        Radio91817.updateTrackInfoView(this.activity);

        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
