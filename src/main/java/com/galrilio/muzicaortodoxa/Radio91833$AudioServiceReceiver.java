/*
 * Keeps the playback controls in step with the audio service by reacting to its broadcasts about
 * state, position, now-playing text and errors. Every message is ignored unless the service is
 * playing the same playlist the activity shows, so playback of another list never changes this
 * screen. State changes drive the seek bar range, the play/pause buttons, the progressUpdater
 * timer and the title line, and each state change ends by redrawing the list. Position messages
 * only move the seek bar and the elapsed time, which Preparing and Stopped reset to zero.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio91833$AudioServiceReceiver extends BroadcastReceiver
{
    final Radio91833 activity;

    /**
     * Gets messages from the player.
     */
    public Radio91833$AudioServiceReceiver(Radio91833 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // isPlayingPlaylist is false while the audio service is unbound or either playlist is
        // missing, so broadcasts that arrive before binding are dropped.
        if (activity.isPlayingPlaylist() == true)
        {
            if ("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra(
                        "com.galrilio.muzicaortodoxa.extra.STATE");
                intent.getIntExtra(
                        "com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
                PlayerState state = PlayerState.valueOf(stateName);
                switch (state)
                {
                    // Playing: the seek bar is looked up again when null because onStop clears the
                    // field.
                    case Playing:
                    {
                        // The seek bar spans the track, in milliseconds like its progress.
                        if (activity.seekBar == null)
                        {
                            activity.seekBar = (SeekBar)
                                    activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null && activity.audioService != null)
                        {
                            // getDuration is only read when the service is bound; otherwise the
                            // previous maximum stays.
                            activity.seekBar.setMax(activity.audioService.getDuration());
                        }
                        activity.refreshPlaybackUi();
                        activity.updatePlayPauseButtons(true);
                        // The Paused branch starts progressUpdater. Here it is stopped and the
                        // time view made visible again, the same pair used by Preparing and
                        // Stopped, so any state but Paused leaves the elapsed time shown.
                        if (activity.timeCurrentView != null &&
                                activity.progressUpdater != null)
                        {
                            activity.progressUpdater.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    // Preparing: the title comes from the service's now-playing text, the pause
                    // button shows, and the seek bar and time restart at zero for the new track.
                    case Preparing:
                    {
                        if (activity.audioService != null)
                        {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        if (activity.timeCurrentView != null &&
                                activity.progressUpdater != null)
                        {
                            activity.progressUpdater.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null)
                        {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTimeText("0:00");
                    }
                    break;

                    // Paused only swaps the buttons and starts progressUpdater; position and title
                    // are left as they were.
                    case Paused:
                    {
                        activity.updatePlayPauseButtons(false);
                        if (activity.progressUpdater != null)
                        {
                            activity.progressUpdater.start();
                        }
                    }
                    break;

                    // Stopped resets the seek bar and time to zero and blanks the title, except
                    // when the title already shows the no-track text, which is kept.
                    case Stopped:
                    {
                        if (activity.seekBar == null)
                        {
                            activity.seekBar = (SeekBar)
                                    activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null)
                        {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTimeText("0:00");
                        activity.updatePlayPauseButtons(false);
                        if (activity.timeCurrentView != null &&
                                activity.progressUpdater != null)
                        {
                            activity.progressUpdater.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (activity.statusText != null &&
                                activity.statusText.equals(
                                        activity.getString(R.string.no_track)) == false)
                        {
                            activity.setTrackTitle("");
                        }
                    }
                    break;

                    default:
                    break;
                }

                // Refresh the list so it shows the current playback state.
                BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
                if (listAdapter != null)
                {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action))
            {
                // Both branches format the same SEEK_POSITION extra, default 0, for the
                // elapsed-time text. The seek bar is only moved when it has already been found,
                // since this branch does not look it up.
                if (activity.seekBar != null)
                {
                    int seekPosition = intent.getIntExtra(
                            "com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    String elapsed = TimeFormatter.format(seekPosition);
                    activity.setCurrentTimeText(elapsed);
                }
                else
                {
                    int seekPosition = intent.getIntExtra(
                            "com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                    String elapsed = TimeFormatter.format(seekPosition);
                    activity.setCurrentTimeText(elapsed);
                }
            }
            else if ("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra(
                        "com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string. A non-empty text is still
                // blanked when the service is stopped and the title is not already the no-track
                // string, matching what the Stopped state shows.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = activity.getString(R.string.no_track);
                }
                else
                {
                    if (activity.audioService != null &&
                            activity.audioService.getState() == PlayerState.Stopped &&
                            activity.statusText != null &&
                            activity.statusText.equals(
                                    activity.getString(R.string.no_track)) == false)
                    {
                        nowPlayingText = "";
                    }
                }
                activity.setTrackTitle(nowPlayingText);
            }
            else if ("com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action))
            {
                // Errors replace the title line; a missing message leaves the title unchanged.
                String str = intent.getStringExtra(
                        "com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
                if (str != null)
                {
                    activity.setTrackTitle(str);
                }
            }
        }
    }
}
