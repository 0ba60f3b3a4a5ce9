package com.galrilio.muzicaortodoxa;

/**
 * Progress ticker runnable.
 */
final class Radio91821ProgressUpdater implements Runnable {
    final Radio91821 radio;

    Radio91821ProgressUpdater(Radio91821 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Without a player there is nothing to show and the ticker is not re-posted, so it stops.
        if (radio.playerService == null) {
            return;
        }
        if (radio.progressBar != null) {
            int progress = radio.playerService.getPosition();
            // A position of -1 means no position; the bar still receives -1 but the text falls
            // back to "0:00".
            if (progress != -1) {
                radio.progressBar.setProgress(progress);
                radio.setTimeText(radio.formatTime(progress));
            } else {
                radio.progressBar.setProgress(progress);
                radio.setTimeText("0:00");
            }
            // Re-posts itself every 1000 ms only while playing, so pausing or stopping ends the
            // loop.
            if (radio.playerService.isPlaying()) {
                radio.progressBar.postDelayed(radio.progressTicker, 1000);
            }
            return;
        }
        // With no progress bar, blinkView carries the ticker instead, so it must be non-null when
        // playing.
        radio.refreshTrackView();
        int position = radio.playerService.getPosition();
        if (position != -1) {
            radio.setTimeText(radio.formatTime(position));
        } else {
            radio.setTimeText("0:00");
        }
        if (radio.playerService.isPlaying()) {
            radio.blinkView.postDelayed(radio.progressTicker, 1000);
        }
    }
}
