/*
 * Reacts to the playlist manager's broadcasts by installing the playlist it loaded or expanded
 * into the activity. When the audio service was already playing the old list, the new list also
 * goes into the service. A not-loaded result falls back to asking for an expansion. An expansion
 * ends by hiding the refresh spinner that expandPlaylist showed, and so does an ERROR_EXPANDING
 * status. The new playlist is read from the manager's static current playlist, not from the
 * broadcast.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91833$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Radio91833 activity;

    public Radio91833$PlaylistManagerReceiver(Radio91833 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.galrilio.muzicaortodoxa.Radio91833.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action))
        {
            // Determine if the audio service is playing this playlist.
            boolean oldPlaylistIsPlaying = true;
            // Computed before the playlist field is replaced, because afterwards the comparison
            // would be against the new list. && binds tighter than ||, so a bound service with no
            // playlist counts as playing this one, while an unbound service or one holding a
            // different list does not. True therefore also means audioService is non-null for the
            // calls below.
            if (activity.audioService == null || activity.audioService.getPlaylist() != null
                    && activity.audioService.getPlaylist().isSamePlaylist(activity.playlist) == false)
            {
                oldPlaylistIsPlaying = false;
            }

            // Both modes are read before the swap because getPlaylistMode falls back to the
            // current playlist's own mode when nothing is saved. They are then copied onto the new
            // list, so loading does not reset shuffle or repeat.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode oldPlaylistMode = activity.getPlaylistMode();

            Playlist newPlaylist = Radio91833_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(oldPlaylistMode);

                // Carry over the current song and state from the audio service.
                activity.carryOverServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());

                // Only the loaded branch saves here; the expanded branch relies on the
                // SAVE_AFTER_EXPANDING extra that expandPlaylist sends.
                activity.savePlaylist();
                if (oldPlaylistIsPlaying == true)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                activity.refreshPlaybackUi();

                if (activity.audioService != null)
                {
                    // If the service is paused on this playlist, progressUpdater is restarted, as
                    // a Paused state broadcast would do.
                    if (activity.isPlayingPlaylist() == true)
                    {
                        PlayerState playerState = activity.audioService.getState();
                        if (playerState == PlayerState.Paused)
                        {
                            if (activity.progressUpdater != null)
                            {
                                activity.progressUpdater.start();
                            }
                        }
                    }
                }
            }
        }
        else if ("com.galrilio.muzicaortodoxa.Radio91833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
        {
            activity.expandPlaylist();
        }
        else if ("com.galrilio.muzicaortodoxa.Radio91833.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
        {
            // Determine if the audio service is playing this playlist.
            boolean oldPlaylistIsPlaying = true;
            if (activity.audioService == null || activity.audioService.getPlaylist() != null
                    && activity.audioService.getPlaylist().isSamePlaylist(activity.playlist) == false)
            {
                oldPlaylistIsPlaying = false;
            }

            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode oldPlaylistMode = activity.getPlaylistMode();

            Playlist newPlaylist = Radio91833_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(oldPlaylistMode);

                // Carry over the current song and state from the audio service.
                activity.carryOverServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());

                if (oldPlaylistIsPlaying == true)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // The spinner is hidden even when the manager had no playlist to hand over.
            activity.hideRefreshProgress();
        }
        else if ("com.galrilio.muzicaortodoxa.Radio91833.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action))
        {
        }
        else if ("com.galrilio.muzicaortodoxa.Radio91833.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String statusCode = intent.getStringExtra(
                    "com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
            if (statusCode != null)
            {
                // Only ERROR_EXPANDING hides the spinner; other statuses are ignored.
                PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                switch (status)
                {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                    break;
                    default:
                    break;
                }
            }
        }
    }
}
