/*
 * Mirrors the audio service's broadcasts onto the activity's controls. State changes drive the
 * play and pause buttons, the blinking time label, the seek bar and the title; position updates
 * move the seek bar and clock; now-playing and error broadcasts set the title line. Every
 * broadcast is dropped unless isPlayingPlaylist holds, so playback of a different playlist leaves
 * this screen untouched. Each state change also refreshes the list adapter so the rows follow the
 * player.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio91820$AudioServiceReceiver extends BroadcastReceiver
{
    final Radio91820 activity;
    public Radio91820$AudioServiceReceiver(Radio91820 activity1)
    {
        super();
        activity = activity1;
    }

    /**
     * Returns null for a missing name, or for one that is not a PlayerState constant, instead of
     * letting valueOf throw. A malformed broadcast therefore only skips the switch below.
     */
    private static PlayerState parsePlayerState(String name)
    {
        if(name == null)
        {
            return null;
        }
        try
        {
            return PlayerState.valueOf(name);
        }
        catch(IllegalArgumentException e)
        {
            return null;
        }
    }

            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if(activity.isPlayingPlaylist())
                {
                    if("com.galrilio.muzicaortodoxa.broadcast.STATE_CHANGED".equals(action))
                    {
                        String playerStateName = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.STATE");
                        int playerType = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.PLAYER_TYPE", 0);
                        PlayerState playerState = parsePlayerState(playerStateName);
                        if(playerState != null)
                        {
                        switch(playerState)
                        {
                        // Preparing shows Pause at once and rewinds the seek bar and clock to zero
                        // before the new track's duration is known.
                        case Preparing:
                            if(activity.audioService != null)
                            {
                                activity.setTrackTitle(activity.audioService.getNowPlayingText());
                            }
                            activity.updatePlayPauseButtons(true);
                            activity.stopBlinking();
                            if(activity.seekBar != null)
                            {
                                activity.seekBar.setProgress(0);
                            }
                            activity.setCurrentTime("0:00");
                            break;

                        // Stopped blanks the title unless it already shows the no-track
                        // placeholder, which is kept.
                        case Stopped:
                            activity.resetProgress();
                            activity.updatePlayPauseButtons(false);
                            activity.stopBlinking();
                            if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                            {
                                activity.setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // The seek bar spans the track, in milliseconds like its progress.
                            if(activity.seekBar == null)
                            {
                                // onStop clears this field, so it is found again here.
                                activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                            }
                            if(activity.seekBar != null && activity.audioService != null)
                            {
                                activity.seekBar.setMax(activity.audioService.getDuration());
                            }
                            activity.updateNowPlayingUi();
                            activity.updatePlayPauseButtons(true);
                            activity.stopBlinking();
                            break;

                        // Paused brings Play back and blinks the time label until a later state
                        // stops the blinking.
                        case Paused:
                            activity.updatePlayPauseButtons(false);
                            activity.startBlinking();
                            break;

                        default:
                            break;
                        }
                        }
                        // Runs even when the state name did not parse.
                        BaseAdapter listadapter = (BaseAdapter)activity.getListAdapter();
                        if(listadapter != null)
                        {
                            listadapter.notifyDataSetChanged();
                        }
                    } else
                    if("com.galrilio.muzicaortodoxa.broadcast.POSITION_CHANGED".equals(action))
                    {
                        // Without a seek bar only the clock moves; the bar is found again on the
                        // next Playing broadcast.
                        if(activity.seekBar != null)
                        {
                            int pos = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                            // SEEK_POSITION is in the same milliseconds as the bar's maximum, so
                            // it is set as progress unchanged, and TimeFormatter turns the same
                            // value into the clock text.
                            activity.seekBar.setProgress(pos);
                            activity.setCurrentTime(TimeFormatter.format(pos));
                        } else
                        {
                            int pos = intent.getIntExtra("com.galrilio.muzicaortodoxa.extra.SEEK_POSITION", 0);
                            activity.setCurrentTime(TimeFormatter.format(pos));
                        }
                    } else
                    if("com.galrilio.muzicaortodoxa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                    {
                        String nowPlaying = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes the no-track placeholder. While the service is
                        // stopped and the title is not already that placeholder, the incoming text
                        // is replaced by an empty string.
                        if(nowPlaying == null || nowPlaying.length() == 0)
                        {
                            nowPlaying = activity.getString(R.string.no_track);
                        } else
                        if(activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                        activity.setTrackTitle(nowPlaying);
                    } else
                    if(!"com.galrilio.muzicaortodoxa.broadcast.TRACK_CHANGED".equals(action) && "com.galrilio.muzicaortodoxa.broadcast.ERROR".equals(action))
                    {
                        String message = intent.getStringExtra("com.galrilio.muzicaortodoxa.extra.ERROR_MESSAGE");
                        // A null message leaves the title unchanged.
                        if(message != null)
                        {
                            activity.setTrackTitle(message);
                        }
                    }
                }
            }
}
