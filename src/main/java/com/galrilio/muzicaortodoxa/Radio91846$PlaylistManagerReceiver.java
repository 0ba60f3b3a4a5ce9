/*
 * Handles results from Radio91846_PlaylistManager. On a load or an expand, it takes the playlist
 * from the manager's static current-playlist slot rather than from the intent. It then applies the
 * saved repeat mode and the current shuffle mode, points the audio service at the playlist and
 * redraws the list. A failed load starts an expand instead. Expand results and expand errors hide
 * the refresh progress indicator.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Callback for working with remote playlist
public class Radio91846$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Radio91846 activity;

    public Radio91846$PlaylistManagerReceiver(Radio91846 radio91846)
    {
        activity = radio91846;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        if("com.galrilio.muzicaortodoxa.Radio91846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
        {
            // Hand the new playlist to the service unless it is playing a different playlist
            boolean flag = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            // The repeat mode comes from the saved preference. The playlist mode prefers the saved
            // preference and falls back to the old playlist's mode.
            RepeatMode repeatmode = activity.loadSettings();
            PlaylistMode playlistmode = activity.getPlaylistMode();
            // The loaded playlist is taken from the manager's static field, not the intent. The
            // saved repeat mode and the current shuffle mode are applied.
            Playlist playlist1 = Radio91846_PlaylistManager.getCurrentPlaylist();
            if(playlist1 != null)
            {
                activity.playlist = playlist1;
                activity.playlist.setRepeatMode(repeatmode);
                activity.playlist.setPlaylistMode(playlistmode);
                // The order matters. First the service playlist is synced, then the list is
                // rebuilt, which may start track 0 on a first launch, and then the new playlist is
                // saved back through the manager.
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.savePlaylist();
                // When the service was idle or on the replaced playlist, it is handed the new
                // playlist directly.
                if(flag)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.updateNowPlaying();
                // If the service is paused on this playlist, this restarts the timer that a Paused
                // broadcast would have started.
                if(activity.audioService != null && activity.isPlayingThisPlaylist() && activity.audioService.getState() == PlayerState.Paused)
                {
                    if(activity.playbackHelper != null)
                    {
                        activity.playbackHelper.start();
                    }
                }
            }
        } else
        if("com.galrilio.muzicaortodoxa.Radio91846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
            activity.expandPlaylist();
        else
        if("com.galrilio.muzicaortodoxa.Radio91846.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s))
        {
            // ignore;
            return;
        } else
        if("com.galrilio.muzicaortodoxa.Radio91846.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
        {
            // This mirrors PLAYLIST_LOADED except for the save, because expandPlaylist already
            // asks the manager to save after expanding.
            boolean flag1 = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatmode1 = activity.loadSettings();
            PlaylistMode playlistmode1 = activity.getPlaylistMode();
            Playlist playlist3 = Radio91846_PlaylistManager.getCurrentPlaylist();
            if(playlist3 != null)
            {
                activity.playlist = playlist3;
                activity.playlist.setRepeatMode(repeatmode1);
                activity.playlist.setPlaylistMode(playlistmode1);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                if(flag1)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // Progress is hidden even when the manager has no playlist to give.
            activity.hideProgress();
        } else
        if("com.galrilio.muzicaortodoxa.Radio91846.PlaylistManager.broadcast.ERROR".equals(s))
        {
            String s1 = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
            if(s1 != null)
            {
                // PlaylistStatus.valueOf throws for a status string that is not a constant name.
                // Only ERROR_EXPANDING has any effect.
                switch (PlaylistStatus.valueOf(s1))
                {
                    default:
                        break;
                    case ERROR_EXPANDING:
                        activity.hideProgress();
                        break;
                }
            }
        }
    }
}
