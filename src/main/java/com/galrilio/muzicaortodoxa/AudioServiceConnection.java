/*
 * Connection callbacks that hand the bound AudioService to a Radio91848 activity. After storing
 * the service and setting serviceBound, it redraws the play buttons and the now-playing text, then
 * reconciles playlists. When the service already holds a non-empty list from the same source, the
 * activity takes the service's instance. When the service's list is null or empty, the activity's
 * list is given to the service. Disconnecting clears only serviceBound.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection
    implements ServiceConnection
{
    AudioServiceConnection(Radio91848 activity)
    {
        this.activity = activity;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        // The cast requires the binder to be a ServiceBinder whose service is an AudioService.
        activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        activity.serviceBound = true;
        Radio91848 owner = activity;
        activity.updatePlayButtons(activity.audioService.isPlaying());
        activity.updateNowPlaying();
        // The paused blink starts again only when isPlaybackActive holds for a paused service.
        if (activity.audioService != null && activity.isPlaybackActive() && activity.audioService.getState() == PlayerState.Paused)
            activity.updateTimer.start();
        if (activity.playlist != null && activity.audioService != null)
        {
            Playlist playlist = activity.audioService.getPlaylist();
            // A service playlist of size 0 counts as nothing loaded, which sends control to the
            // else branch that seeds the service.
            if (playlist != null && playlist.size() != 0)
            {
                if (activity.playlist.hasSameSource(playlist))
                {
                    // Taking the service's instance makes the activity and the adapter share one
                    // playlist object.
                    activity.playlist = playlist;
                    activity.audioService.refresh();
                    AudioService service = activity.audioService;
                    Radio91848 serviceOwner = activity;
                    service.setRepeatMode(activity.getRepeatMode());
                    Radio91848 adapterOwner = activity;
                    activity.getRepeatMode();
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)activity.getListAdapter();
                    if (playlistAdapter != null)
                        playlistAdapter.setPlaylist(playlist);
                }
            } else
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                AudioService service = activity.audioService;
                Radio91848 serviceOwner = activity;
                service.setRepeatMode(activity.getRepeatMode());
            }
            Radio91848 listOwner = activity;
            activity.getRepeatMode();
            // On the first load the list view is set up only now, once the playlist exchange is
            // done.
            if (activity.firstLoad)
            {
                activity.setupList(activity.getListView());
                activity.updateNowPlaying();
            }
        }
    }

    public final void onServiceDisconnected(ComponentName name)
    {
        activity.serviceBound = false;
    }

    final Radio91848 activity;
}
