/*
 * Connects Radio91820 to a bound AudioService. On connect it stores the service, marks it bound
 * and refreshes the play/pause buttons and the now-playing UI. It then reconciles the activity's
 * playlist with the service's. An empty or null service playlist is replaced by the activity's.
 * One with the same source is taken over by the activity and its list adapter. Any other is left
 * untouched. Disconnection only clears the bound flag.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection4
    implements ServiceConnection
{
    /**
     * The activity whose fields this callback reads and writes.
     */
    final Radio91820 activity;

    AudioServiceConnection4(Radio91820 radio91820)
    {
        activity = radio91820;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The binder must be a ServiceBinder and its service an AudioService, or these casts
        // throw.
        activity.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        activity.serviceBound = true;
        activity.updatePlayPauseButtons(activity.audioService.isPlaying());
        activity.updateNowPlayingUi();
        // A paused player holding this playlist gets its paused blink as soon as the connection is made.
        if(activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused)
            activity.frostingController.start();
        // Reconciliation needs a playlist on the activity side to compare or hand over.
        if(activity.playlist != null && activity.audioService != null)
        {
            Playlist playlist1 = activity.audioService.getPlaylist();
            // With nothing loaded in the service, the activity's playlist is installed, refreshed
            // and given the default repeat mode.
            if(playlist1 == null || playlist1.size() == 0)
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setRepeatMode(activity.getDefaultPlaybackMode());
            } else
            if(activity.playlist.hasSameSource(playlist1))
            {
                // With the same source, the activity drops its own copy for the service's
                // instance, and the adapter is repointed so rows reflect the live playlist.
                activity.playlist = playlist1;
                activity.audioService.refresh();
                activity.audioService.setRepeatMode(activity.getDefaultPlaybackMode());
                activity.getDefaultPlaybackMode();
                PlaylistAdapter playlistadapter = (PlaylistAdapter)activity.getListAdapter();
                if(playlistadapter != null)
                    playlistadapter.setPlaylist(playlist1);
            }
            activity.getDefaultPlaybackMode();
            // On first load the list adapter is set up from the list view, then the now-playing UI
            // is refreshed again.
            if(activity.firstLoad)
            {
                activity.updateListAdapter(activity.getListView());
                activity.updateNowPlayingUi();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // audioService is not cleared here; only serviceBound says the connection is gone.
        activity.serviceBound = false;
    }
}
