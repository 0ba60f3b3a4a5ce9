/*
 * Keeps the Radio91848 controls in step with the player service. onReceive drops every broadcast
 * unless isPlaybackActive shows that the service holds this screen's playlist, and then dispatches
 * on the action. State changes set the title, play and pause buttons, seek bar and progress timer,
 * and redraw the list. Position broadcasts move the seek bar and the elapsed-time text, and
 * now-playing text and error broadcasts set the title line. The receiver works only through the
 * activity passed to its constructor and its package-private fields.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio91848$AudioServiceReceiver extends BroadcastReceiver {

    final Radio91848 radio;

    public Radio91848$AudioServiceReceiver(Radio91848 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts that arrive while no service is bound, or while the service plays another
        // playlist, are ignored, so one list's progress never shows on another.
        if ( radio.isPlaybackActive() ) {
            if ( "com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action) ) {
                String stateName = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
                intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
                // valueOf throws for a name that is not a PlayerState constant and for a missing
                // STATE extra, so the service must send a constant's exact name.
                PlayerState state = PlayerState.valueOf(stateName);
                AudioService service;
                switch (state) {
                    // While a track prepares, the previous track's time and seek position are
                    // cleared and the progress timer is stopped.
                    case Preparing: {
                        service = radio.audioService;
                        if (service != null) {
                            radio.setTrackTitle(service.getNowPlayingText());
                        }
                        radio.updatePlayButtons(true);
                        radio.stopProgressTimer();
                        if (radio.seekBar != null) {
                            radio.seekBar.setProgress(0);
                        }
                        radio.setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // The seek bar spans the track, in milliseconds like its progress.
                        if ( radio.seekBar == null ) {
                            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
                        }
                        if ( radio.seekBar != null && radio.audioService != null ) {
                            radio.seekBar.setMax(radio.audioService.getDuration());
                        }
                        // updateNowPlaying refreshes the time from the service and, while playing,
                        // schedules the next one-second tick.
                        radio.updateNowPlaying();
                        radio.updatePlayButtons(true);
                        radio.stopProgressTimer();
                        break;
                    }
                    case Paused: {
                        radio.updatePlayButtons(false);
                        // Paused is the only state that starts the progress timer; the Preparing,
                        // Playing and Stopped branches all stop it.
                        radio.startProgressTimer();
                        break;
                    }
                    case Stopped: {
                        radio.resetProgress();
                        radio.updatePlayButtons(false);
                        // The blink is stopped on stop as well as on play.
                        radio.stopProgressTimer();
                        // The title is cleared only when it shows something other than the
                        // no_track text, so that placeholder stays visible.
                        if( radio.statusText != null && ! radio.statusText.equals(radio.getString(R.string.no_track)) ) {
                            radio.setTrackTitle("");
                        }
                        break;
                    }
                }
                // The list is redrawn after every state broadcast, including states that no case
                // handles.
                BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action) ) {
                // The position defaults to 0 when the extra is absent. The seek bar is not looked
                // up here, so until a Playing or Stopped broadcast finds it, only the time text
                // moves.
                if ( radio.seekBar != null ) {
                    int position = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                    radio.seekBar.setProgress(position);
                    radio.setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                    radio.setTimeText(TimeFormatter.format(position));
                }
            }
            else if ( "com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String text = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
                // An empty or missing text is replaced by the no_track placeholder.
                if ( text == null || text.length() == 0 ) {
                    text = radio.getString(R.string.no_track);
                }
                else {
                    AudioService service = radio.audioService;
                    // After a stop, a non-empty text becomes an empty title unless the title
                    // already shows no_track, which matches the Stopped branch.
                    if ( service != null && service.getState() == PlayerState.Stopped && radio.statusText != null && ! radio.statusText.equals(radio.getString(R.string.no_track)) ) {
                        text = "";
                    }
                }
                radio.setTrackTitle(text);
            }
            else if ( "com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action) ) {
                // nothing to do
            }
            else if ( "com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action) ) {
                String text = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
                // A missing message leaves the title alone, and an empty one clears it.
                if ( text != null ) {
                    radio.setTrackTitle(text);
                }
            }

        }
    }
}
