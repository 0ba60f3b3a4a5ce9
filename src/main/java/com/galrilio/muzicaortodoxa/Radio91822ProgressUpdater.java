package com.galrilio.muzicaortodoxa;

/**
 * Progress ticker runnable.
 */
final class Radio91822ProgressUpdater implements Runnable {
    final Radio91822 radio;

    Radio91822ProgressUpdater(Radio91822 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // No player means the ticker stops and is not re-posted.
        if (radio.playerService == null) {
            return;
        }
        if (radio.progressBar != null) {
            int progress = radio.playerService.getPosition();
            // -1 means no position; the text then shows "0:00" while the bar still gets -1.
            if (progress != -1) {
                radio.progressBar.setProgress(progress);
                radio.setTimeText(Radio91822.formatTime(progress));
            } else {
                radio.progressBar.setProgress(progress);
                radio.setTimeText("0:00");
            }
            // Re-posts every 1000 ms only while playing.
            if (radio.playerService.isPlaying()) {
                radio.progressBar.postDelayed(radio.progressTicker, 1000);
            }
            return;
        }
        // Here formatting and refreshing are called statically on Radio91822.
        Radio91822.refreshTrackView();
        int position = radio.playerService.getPosition();
        if (position != -1) {
            radio.setTimeText(Radio91822.formatTime(position));
        } else {
            radio.setTimeText("0:00");
        }
        if (radio.playerService.isPlaying()) {
            // Without a progress bar the ticker is posted on blinkView, which must exist while
            // playing.
            radio.blinkView.postDelayed(radio.progressTicker, 1000);
        }
    }
}
