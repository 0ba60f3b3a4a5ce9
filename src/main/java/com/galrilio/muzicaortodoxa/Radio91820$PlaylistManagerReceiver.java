/*
 * Applies playlist-manager results to the activity. LOADED and EXPANDED both take the manager's
 * current playlist, give it the saved repeat mode and the current playlist mode, hand it to the
 * audio service and rebind the list. LOADED also saves it and restarts blinking for a paused
 * player. NOT_LOADED asks the activity to expand the playlist from its resources, and both
 * EXPANDED and an expansion error hide the refresh spinner that expandPlaylist shows.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio91820$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Radio91820 activity;
    public Radio91820$PlaylistManagerReceiver(Radio91820 activity1)
    {
        super();
        activity = activity1;
    }

    /**
     * Returns null for a name that is not a PlaylistStatus constant. valueOf would throw
     * NullPointerException on null, which is why the caller tests the extra first.
     */
    private static PlaylistStatus parseStatus(String name)
    {
        try
        {
            return PlaylistStatus.valueOf(name);
        }
        catch(IllegalArgumentException e)
        {
            return null;
        }
    }

            public void onReceive(Context context, Intent intent)
        {
                boolean reloadPlayer = true;
                String action = intent.getAction();
                if("com.galrilio.muzicaortodoxa.Radio91820.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                {
                    // Compared against the activity's old playlist, before it is replaced below.
                    // reloadPlayer is cleared when there is no service, which also keeps the later
                    // setPlaylist call off a null reference, or when the service holds a different
                    // playlist. A service with no playlist keeps it true.
                    if(activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
                    {
                        reloadPlayer = false;
                    }
                    RepeatMode repeatMode = activity.getDefaultPlaybackMode();
                    PlaylistMode playbackMode = activity.getPlaybackMode();
                    // A null result keeps the old list and skips every refresh in this branch.
                    Playlist newPlaylist = Radio91820_PlaylistManager.getCurrentPlaylist();
                    if(newPlaylist != null)
                    {
                        activity.playlist = newPlaylist;
                        activity.playlist.setRepeatMode(repeatMode);
                        activity.playlist.setPlaylistMode(playbackMode);
                        activity.syncServicePlaylist(activity.playlist);
                        activity.updateListAdapter(activity.getListView());
                        // Only this path saves here; the EXPANDED path relies on the
                        // SAVE_AFTER_EXPANDING extra that expandPlaylist sends.
                        activity.savePlaylist();
                        if(reloadPlayer)
                        {
                            activity.audioService.setPlaylist(activity.playlist);
                            activity.audioService.refresh();
                        }
                        activity.updateNowPlayingUi();
                        // A paused player of this playlist gets its blinking time label back once
                        // the list is replaced.
                        if(activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused)
                        {
                            activity.startBlinking();
                        }
                    }
                } else
                if("com.galrilio.muzicaortodoxa.Radio91820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                    activity.expandPlaylist();
                } else
                if("com.galrilio.muzicaortodoxa.Radio91820.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                {
                    // Same test as the LOADED branch, again run against the list that is about to
                    // be replaced.
                    if(activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
                    {
                        reloadPlayer = false;
                    }
                    RepeatMode defaultRepeatMode = activity.getDefaultPlaybackMode();
                    PlaylistMode playbackMode = activity.getPlaybackMode();
                    Playlist newPlaylist = Radio91820_PlaylistManager.getCurrentPlaylist();
                    if(newPlaylist != null)
                    {
                        activity.playlist = newPlaylist;
                        activity.playlist.setRepeatMode(defaultRepeatMode);
                        activity.playlist.setPlaylistMode(playbackMode);
                        activity.syncServicePlaylist(activity.playlist);
                        activity.updateListAdapter(activity.getListView());
                        if(reloadPlayer)
                        {
                            activity.audioService.setPlaylist(activity.playlist);
                            activity.audioService.refresh();
                        }
                    }
                    // Hidden even when no playlist came back, so the spinner does not keep
                    // running.
                    activity.hideRefreshProgress();
                } else
                if("com.galrilio.muzicaortodoxa.Radio91820.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                {
                } else
                if("com.galrilio.muzicaortodoxa.Radio91820.PlaylistManager.broadcast.ERROR".equals(action))
                {
                    String status = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
                    PlaylistStatus playlistStatus = status != null ? parseStatus(status) : null;
                    if(playlistStatus != null)
                    {
                        switch(playlistStatus)
                        {
                        // Only an expansion error hides the spinner; other statuses change
                        // nothing.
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
