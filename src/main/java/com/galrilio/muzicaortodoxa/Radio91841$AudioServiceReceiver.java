/*
 * Drives the playback controls of the Radio91841 activity from audio service broadcasts. State
 * changes set the play and pause buttons, seek bar, time text and title; position broadcasts move
 * the seek bar and time; text broadcasts set the title. Every broadcast is dropped while the
 * service plays a playlist other than the activity's, so another station's playback never changes
 * this screen. The receiver writes the activity's package fields and calls its static helpers, and
 * relies on onStart registering it and onStop removing it.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Receives notifications from the Audio Service component of this app.
 *
 */
public class Radio91841$AudioServiceReceiver extends BroadcastReceiver
{
    final Radio91841 radio;
    
    public Radio91841$AudioServiceReceiver(final Radio91841 radio)
    {
        super();
        this.radio = radio;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        
        // isPlaylistActive is also false while no service is set or no playlist is loaded, so
        // early broadcasts are ignored.
        if (!radio.isPlaylistActive())
            return;

        if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action)) {
            final String stateName = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
            intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
            // A missing STATE extra makes valueOf throw NullPointerException, and an unknown name
            // throws IllegalArgumentException.
            final PlayerState state = PlayerState.valueOf(stateName);
            
            switch (state) {
            case Preparing: {
                if (radio.audioService != null) {
                    Radio91841.accessSetTrackTitle(radio, radio.audioService.getNowPlayingText());
                }
                Radio91841.accessUpdatePlayButtons(radio, true);
                Radio91841.revealTimeCurrent(radio);
                // Progress goes back to 0 before the new track's length is known; the Playing case
                // later sets the seek bar's maximum.
                if (radio.seekBar != null) {
                    radio.seekBar.setProgress(0);
                }
                Radio91841.accessSetTimeText(radio, "0:00");
                break;
            }
            case Stopped: {
                Radio91841.resetSeekBar(radio);
                Radio91841.accessUpdatePlayButtons(radio, false);
                Radio91841.revealTimeCurrent(radio);
                // A title that already shows the no_track text is kept; any other text is blanked
                // when playback stops.
                if (radio.statusText != null &&
                    !radio.statusText.equals(radio.getString(R.string.no_track))) {
                    Radio91841.accessSetTrackTitle(radio, "");
                }
                break;
            }
            case Playing: {
                // The seek bar spans the track, in milliseconds like its progress.
                if (radio.seekBar == null) {
                    radio.seekBar = (SeekBar)radio.findViewById(R.id.seekbar);
                }
                if (radio.seekBar != null && radio.audioService != null) {
                    radio.seekBar.setMax(radio.audioService.getDuration());
                }
                Radio91841.isSeekingEnabled();
                Radio91841.isTimeVisible();
                // updateNowPlaying also posts the once-a-second time update while the service is
                // playing.
                radio.updateNowPlaying();
                Radio91841.accessUpdatePlayButtons(radio, true);
                Radio91841.revealTimeCurrent(radio);
                break;
            }
            case Paused: {
                Radio91841.accessUpdatePlayButtons(radio, false);
                // Paused leaves the time text as it is and starts the progress timer, which
                // revealTimeCurrent stops again on Preparing, Stopped or Playing.
                Radio91841.pauseProgressTimer(radio);
                break;
            }
            default:
                break;
            }

            // Update the list to reflect what's playing now
            BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        
        else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action)) {
            // Update the seek bar, if there is one, and the time display.
            if (radio.seekBar != null) {
                // The position uses the same unit as the maximum set from getDuration, so it goes
                // straight into setProgress; without a seek bar only the time text changes.
                final int seekPos = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                radio.seekBar.setProgress(seekPos);
                Radio91841.accessSetTimeText(radio, Radio91841.formatTime(seekPos));
            } else {
                Radio91841.isTimeVisible();
                int seekPos = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                Radio91841.accessSetTimeText(radio, Radio91841.formatTime(seekPos));
            }
        }
        
        else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            Radio91841.isNowPlayingEnabled();
            String title = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
            // Example: an empty text shows no_track. A non-empty text that arrives while the
            // service is Stopped and the title shows something other than no_track becomes an
            // empty string, so a stopped player shows a blank title.
            if (title == null || title.length() == 0) {
                title = radio.getString(R.string.no_track);
            } else if (radio.audioService != null && 
                    radio.audioService.getState() == PlayerState.Stopped &&
                    radio.statusText != null &&
                    !radio.statusText.equals(radio.getString(R.string.no_track))) {
                // Blank out the display while playback is stopped
                title = "";
            }
            Radio91841.accessSetTrackTitle(radio, title);
        }

        else if (!"com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action)
                && "com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action)) {
            // A null message keeps the title. TRACK_CHANGED broadcasts reach this receiver but no
            // branch here acts on them.
            String msg = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
            if (msg != null) {
                Radio91841.accessSetTrackTitle(radio, msg);
            }
        }
    }
}
