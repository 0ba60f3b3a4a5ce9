/*
 * Mirrors the audio service's playback broadcasts onto the owner activity's title line, play and
 * pause buttons, seek bar, elapsed time and progress timer. Every action is dropped unless
 * isPlaylistPlaying finds the bound service on the same playlist the activity shows. State changes
 * arrive as a PlayerState name and always end by redrawing the list. Position, now-playing and
 * error broadcasts touch only the time or the title.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio91819$AudioServiceReceiver extends BroadcastReceiver
{
    final Radio91819 owner;

    public Radio91819$AudioServiceReceiver(Radio91819 radio)
    {
        this.owner = radio;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Broadcasts from a service that is unbound or busy with another playlist are ignored, so
        // they cannot overwrite this screen.
        if (this.owner.isPlaylistPlaying())
        {
            if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
                intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);

                // The STATE extra holds a PlayerState constant name. States other than the four
                // handled here change nothing, but the list is still redrawn.
                switch (PlayerState.valueOf(state))
                {
                    // While a track is being prepared, its text is shown, pause replaces play, and
                    // the elapsed time restarts at 0:00 before Playing arrives.
                    case Preparing:
                        if (this.owner.audioService != null)
                        {
                            this.owner.setTrackTitle(this.owner.audioService.getNowPlayingText());
                        }

                        this.owner.updatePlayPauseButtons(true);
                        this.owner.startProgressTimer();

                        if (this.owner.seekBar != null)
                        {
                            this.owner.seekBar.setProgress(0);
                        }

                        this.owner.setTimeText("0:00");
                        break;
                    // The title is blanked on stop unless it already reads the no-track text, so
                    // that message stays visible.
                    case Stopped:
                        this.owner.resetSeekBar();
                        this.owner.updatePlayPauseButtons(false);
                        this.owner.startProgressTimer();

                        if (this.owner.statusText != null && !this.owner.statusText.equals(this.owner.getString(R.string.no_track)))
                        {
                            this.owner.setTrackTitle("");
                        }

                        break;
                    case Playing:
                        // The seek bar spans the track, in milliseconds like its progress.
                        if (this.owner.seekBar == null)
                        {
                            // onStop sets seekBar to null, so the bar is found again on the first
                            // Playing state after a restart.
                            this.owner.seekBar = (SeekBar)this.owner.findViewById(R.id.seekbar);
                        }
                        if (this.owner.seekBar != null && this.owner.audioService != null)
                        {
                            this.owner.seekBar.setMax(this.owner.audioService.getDuration());
                        }
                        this.owner.updatePlaybackDisplay();
                        this.owner.updatePlayPauseButtons(true);
                        this.owner.startProgressTimer();
                        break;
                    case Paused:
                        this.owner.updatePlayPauseButtons(false);
                        this.owner.stopProgressTimer();
                        break;
                    default:
                        break;
                }

                BaseAdapter listAdapter = (BaseAdapter)this.owner.getListAdapter();

                if (listAdapter != null)
                {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action))
            {
                if (this.owner.seekBar != null)
                {
                    // Without a seek bar only the elapsed-time text is updated, from the same
                    // SEEK_POSITION extra.
                    int position = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                    this.owner.seekBar.setProgress(position);
                    this.owner.setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                    this.owner.setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");

                // A missing or empty text falls back to the no-track string. A non-empty text is
                // blanked when the service is already Stopped and the title is not the no-track
                // text, which keeps this branch in step with the Stopped case above.
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    if (this.owner.audioService != null
                            && this.owner.audioService.getState() == PlayerState.Stopped
                            && this.owner.statusText != null
                            && !this.owner.statusText.equals(this.owner.getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                else
                {
                    nowPlaying = this.owner.getString(R.string.no_track);
                }

                this.owner.setTrackTitle(nowPlaying);
            }
            else if (!"com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    this.owner.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
