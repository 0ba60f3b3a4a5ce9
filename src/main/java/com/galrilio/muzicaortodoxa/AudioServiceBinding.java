package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The Radio91849 copy of AudioServiceConnection; it uses isPlayingThisPlaylist and
 * resetListPosition instead.
 */
final class AudioServiceBinding
    implements ServiceConnection
{

    AudioServiceBinding(Radio91849 activity)
    {
        this.activity = activity;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        activity.serviceBound = true;
        Radio91849 owner = activity;
        Radio91849.access$3700();
        activity.updateNowPlaying();
        // Restores the paused UI only when the service is paused on this activity's playlist.
        if ((activity.audioService != null) && (activity.isPlayingThisPlaylist()) && (activity.audioService.getState() == PlayerState.Paused))
            Radio91849.access$6300(activity);
        if ((activity.playlist != null) && (activity.audioService != null))
        {
            Playlist playlist = activity.audioService.getPlaylist();
            if ((playlist != null) && (playlist.size() != 0))
            {
                // Only an equivalent service playlist is adopted; a different non-empty one is
                // left alone.
                if (activity.playlist.isSameAs(playlist))
                {
                    activity.playlist = playlist;
                    activity.audioService.refreshPlaylist();
                    AudioService service = activity.audioService;
                    Radio91849 serviceOwner = activity;
                    service.setAutoPlay(Radio91849.access$4400());
                    Radio91849 adapterOwner = activity;
                    Radio91849.access$4400();
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)activity.getListAdapter();
                    if (playlistAdapter != null)
                        playlistAdapter.setPlaylist(playlist);
                }
            } else
            {
                // An empty or missing service playlist receives the activity's playlist.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refreshPlaylist();
                AudioService service = activity.audioService;
                Radio91849 serviceOwner = activity;
                service.setAutoPlay(Radio91849.access$4400());
            }
            Radio91849 listOwner = activity;
            Radio91849.access$4400();
            // The position-reset calls run only when resetListPosition is set.
            if (activity.resetListPosition)
            {
                Radio91849.access$6900(activity);
                Radio91849.access$7000(activity);
            }
        }
    }

    public final void onServiceDisconnected(ComponentName name)
    {
        this.activity.serviceBound = false;
    }

    final Radio91849 activity;
}
