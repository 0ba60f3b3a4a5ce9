/*
 * Takes the bound audio service for a Radio91849 activity and keeps the two in step. On connect it
 * stores the service, sets serviceBound, and redraws the play buttons and the now-playing display.
 * It then exchanges playlists: a non-empty service list from the same source replaces the
 * activity's own, and a null or empty one is filled from the activity. Disconnect only clears
 * serviceBound, and audioService keeps its last value.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceBinding
    implements ServiceConnection
{

    AudioServiceBinding(Radio91849 activity)
    {
        this.activity = activity;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        // The binder must be a ServiceBinder wrapping an AudioService; any other binder throws
        // ClassCastException here.
        activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        activity.serviceBound = true;
        Radio91849 owner = activity;
        activity.updatePlayButtons(activity.audioService.isPlaying());
        activity.updateNowPlaying();
        // Only a paused service that plays this activity's playlist restarts timeUpdater.
        if ((activity.audioService != null) && (activity.isPlayingThisPlaylist()) && (activity.audioService.getState() == PlayerState.Paused))
            activity.timeUpdater.start();
        if ((activity.playlist != null) && (activity.audioService != null))
        {
            Playlist playlist = activity.audioService.getPlaylist();
            if ((playlist != null) && (playlist.size() != 0))
            {
                // Different sources leave both lists untouched, and the service is then not
                // refreshed and gets no repeat mode.
                if (activity.playlist.hasSameSource(playlist))
                {
                    activity.playlist = playlist;
                    activity.audioService.refresh();
                    AudioService service = activity.audioService;
                    Radio91849 serviceOwner = activity;
                    service.setRepeatMode(activity.getPlaybackMode());
                    Radio91849 adapterOwner = activity;
                    activity.getPlaybackMode();
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)activity.getListAdapter();
                    if (playlistAdapter != null)
                        playlistAdapter.setPlaylist(playlist);
                }
            } else
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                AudioService service = activity.audioService;
                Radio91849 serviceOwner = activity;
                service.setRepeatMode(activity.getPlaybackMode());
            }
            Radio91849 listOwner = activity;
            activity.getPlaybackMode();
            // When resetListPosition is set, the list view is rebuilt after the exchange so it
            // reflects the adopted playlist.
            if (activity.resetListPosition)
            {
                activity.updateListView(activity.getListView());
                activity.updateNowPlaying();
            }
        }
    }

    public final void onServiceDisconnected(ComponentName name)
    {
        this.activity.serviceBound = false;
    }

    final Radio91849 activity;
}
