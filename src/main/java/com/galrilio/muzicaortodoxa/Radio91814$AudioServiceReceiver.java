/*
 * Keeps the activity's player controls in step with the audio service's broadcasts. Every
 * broadcast is dropped unless the service is playing the activity's own playlist, so playback of
 * any other list never touches this screen. STATE_CHANGED sets the seek bar, the play/pause
 * buttons, the time blink and the title for the new state, then redraws the rows. POSITION_CHANGED
 * moves the seek bar and time, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title line. The
 * activity's fields are read and written directly, and views still null are looked up on first
 * use.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

// state change broadcast for audio service
public class Radio91814$AudioServiceReceiver extends BroadcastReceiver {
    final Radio91814 m_activity;
    
    public Radio91814$AudioServiceReceiver(Radio91814 audioActivity) {
        m_activity = audioActivity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (m_activity.isPlayingOurPlaylist()) {
            if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
                final int playerType = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
                // stateName must be the name of a PlayerState constant; Enum.valueOf throws on
                // null or on an unknown name.
                final PlayerState state = PlayerState.valueOf(stateName);
                switch (state) {
                case Playing:
                    // The seek bar spans the track, in milliseconds like its progress.
                    if (m_activity.seekBar == null) {
                        m_activity.seekBar = (SeekBar) m_activity.findViewById(R.id.seekbar);
                    }
                    // Either the view or the service may still be missing here, and the max is set
                    // only when both exist.
                    if ((m_activity.seekBar != null) && (m_activity.audioService != null)) {
                        m_activity.seekBar.setMax(m_activity.audioService.getDuration());
                    }
                    // updateProgress shows the current position and, while the track plays,
                    // schedules the next refresh one second later.
                    m_activity.updateProgress();
                    m_activity.updatePlayPauseButtons(true);
                    m_activity.startProgressTimer();
                    break;
                case Preparing:
                    if (m_activity.audioService != null) {
                        // Preparing begins a new track, so the title comes from the service and
                        // the position shows from zero before playback starts.
                        m_activity.setTrackTitle(m_activity.audioService.getNowPlayingText());
                    }
                    m_activity.updatePlayPauseButtons(true);
                    m_activity.startProgressTimer();
                    if (m_activity.seekBar != null) {
                        m_activity.seekBar.setProgress(0);
                    }
                    m_activity.setTimeText("0:00");
                    break;
                case Paused:
                    // Pause shows the play button, and stopProgressTimer starts the time blinking.
                    m_activity.updatePlayPauseButtons(false);
                    m_activity.stopProgressTimer();
                    break;
                case Stopped:
                    m_activity.resetSeekBar();
                    m_activity.updatePlayPauseButtons(false);
                    // The time stops blinking on Stopped, the same as for Playing, unlike
                    // Paused, which makes it blink.
                    m_activity.startProgressTimer();
                    // The title is blanked on stop unless it already reads the no-track text, so
                    // that message survives a stop.
                    if ((m_activity.statusText != null)
                        && !m_activity.statusText
                                .equals(m_activity.getString(R.string.no_track))) {
                        m_activity.setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change, whichever state it is.
                final BaseAdapter adapter = (BaseAdapter) m_activity
                        .getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action)) {
                // While the seek bar is still unknown, only the time text follows the position.
                if (m_activity.seekBar != null) {
                    final int msec = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                    m_activity.seekBar.setProgress(msec);
                    m_activity.setTimeText(TimeFormatter.format(msec));
                } else {
                    final int msec = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                    m_activity.setTimeText(TimeFormatter.format(msec));
                }
            } else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
                // Example: an empty text becomes the no-track string; a non-empty text arriving
                // while the service is Stopped becomes an empty title, unless the title already
                // reads the no-track string, in which case the new text is shown.
                if ((text == null) || (text.length() == 0)) {
                    text = m_activity.getString(R.string.no_track);
                } else {
                    if ((m_activity.audioService != null) 
                        && (m_activity.audioService.getState() == PlayerState.Stopped)) {
                        if ((m_activity.statusText != null)
                            && !m_activity.statusText
                                    .equals(m_activity.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                m_activity.setTrackTitle(text);
            } else if (!"com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch, and TRACK_CHANGED changes nothing here. A null
                // message leaves the title as it was.
                String msg = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
                if (msg != null) {
                    m_activity.setTrackTitle(msg);
                }
            }
        }
    }
}
