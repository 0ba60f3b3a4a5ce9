/*
 * Copies the audio service's playback broadcasts into the activity's controls: the title line, the
 * play/pause buttons, the seek bar, the time text and the blinking of the position while paused. A
 * broadcast is acted on only while the service holds the same playlist as the activity, so
 * playback of another playlist leaves this screen untouched. A state change arrives as an enum
 * name in a string extra and drives a switch over PlayerState. A position change carries one value
 * that goes both to the seek bar and, formatted, to the time text.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Receives updates from the audio service.
 */
public class Radio91816$AudioServiceReceiver extends BroadcastReceiver {
    
    final Radio91816 activity;

    public Radio91816$AudioServiceReceiver(Radio91816 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        
        final String action = intent.getAction();

        final Radio91816 activity = this.activity;
        // This also fails while the service is unbound (audioService null), so nothing is updated
        // until the connection sets it.
        if (activity.isPlayingThisPlaylist()) {
            if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
                intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing, so every STATE_CHANGED
                // sender must include a valid PlayerState name.
                final PlayerState state = PlayerState.valueOf(stateText);

                switch (state) {
                case Preparing:

                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    // Preparing already counts as playing for the buttons, so pause shows before
                    // audio starts; updatePlayPauseButtons still forces the play button when this
                    // playlist is not the service's.
                    activity.updatePlayPauseButtons(true);
                    activity.stopPositionBlink();

                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTimeText("0:00");
                    break;

                case Playing:
                    // The seek bar spans the track, in milliseconds like its progress.
                    if (activity.seekBar == null) {
                        // onStop clears the seek bar reference, so it is looked up again here on
                        // the first Playing after a restart.
                        activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                    }
                    if (activity.seekBar != null && activity.audioService != null) {
                        activity.seekBar.setMax(activity.audioService.getDuration());
                    }
                    // updateProgress shows the current position and, while the service reports
                    // playing, schedules the next update one second later.
                    activity.updateProgress();
                    activity.updatePlayPauseButtons(true);
                    activity.stopPositionBlink();

                    break;
                case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.stopPositionBlink();

                    // The title is blanked after a stop unless it already holds the no-track
                    // message, which then stays visible.
                    if (activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    activity.startPositionBlink();
                    break;
                default:
                    break;
                }

                // Rows are redrawn after every state change, whatever the state.
                final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar only the time text changes; a missing position extra reads as
                // 0 and shows as the formatted zero time.
                if (activity.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                    activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackName = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track message. Otherwise a stopped service blanks the
                // title, unless the title already shows the no-track message, which matches the
                // Stopped case above.
                if ((trackName == null) || (trackName.length() == 0)) {
                    trackName = activity.getString(R.string.no_track);
                } else if ((activity.audioService != null) && (activity.audioService.getState() == PlayerState.Stopped)
                        && (activity.statusText != null)
                        && (activity.statusText.equals(activity.getString(R.string.no_track)) == false)) {
                    trackName = "";
                }
                activity.setTrackTitle(trackName);
            } else if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action)) {
                // An error without text is ignored, so the current title stays.
                final String errorMessage = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }

            }
        }
    }
}
