/*
 * Runnable that shows the playback position. With a seek bar, it sets the bar's progress and the
 * time text; without one, it refreshes the play/pause buttons and the time text. A position of -1
 * shows 0:00, though the bar still receives -1. While playing, it reposts progressUpdater every
 * 1000 ms, so the loop ends by itself once playback stops.
 */
package com.galrilio.muzicaortodoxa;

final class Radio91835ProgressUpdater implements Runnable {
    final Radio91835 radio;

    Radio91835ProgressUpdater(Radio91835 param) {
        super();
        this.radio = param;
    }

    @Override
    public void run() {
        if(this.radio.audioService != null) {
            if(this.radio.seekBar != null) {
                int progress = this.radio.audioService.getPosition();
                if(progress != -1) {
                    this.radio.seekBar.setProgress(progress);
                    this.radio.setTimeText(TimeFormatter.format(progress));
                } else {
                    this.radio.seekBar.setProgress(progress);
                    this.radio.setTimeText("0:00");
                }

                if(this.radio.audioService.isPlaying()) {
                    this.radio.seekBar.postDelayed(this.radio.progressUpdater, 1000L);
                }
            }else {
                this.radio.updatePlayPauseButtons(this.radio.audioService.isPlaying());
                int progress = this.radio.audioService.getPosition();
                if(progress != -1) {
                    this.radio.setTimeText(TimeFormatter.format(progress));
                } else {
                    this.radio.setTimeText("0:00");
                }

                if(this.radio.audioService.isPlaying()) {
                    // Without a seek bar the repost goes through timeCurrent, which must then be
                    // non-null.
                    this.radio.timeCurrent.postDelayed(this.radio.progressUpdater, 1000L);
                }
            }
        }
    }
}
