/*
 * Handles the binding to the audio service for Radio91844. On connect it stores the service from
 * the binder, marks it bound, syncs the play buttons and playback state, and then reconciles the
 * activity's playlist with the one the service holds. An empty service list is filled from the
 * activity. A service list from the same source replaces the activity's copy and feeds the list
 * adapter. Disconnect clears only the bound flag.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection91844
    implements ServiceConnection
{

    final Radio91844 activity;

    AudioServiceConnection91844(Radio91844 radio91844)
    {
        activity = radio91844;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The binder is cast to ServiceBinder, so a binder of another type throws here before any
        // activity state changes.
        activity.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        activity.serviceBound = true;
        activity.updatePlayButtons(activity.audioService.isPlaying());
        activity.updatePlaybackState();
        // A paused service that is playing this activity's playlist gets its paused blink started
        // at once on connect.
        if(activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused)
            activity.progressTicker.start();
        if(activity.playlist != null && activity.audioService != null)
        {
            Playlist playlist = activity.audioService.getPlaylist();
            // Null and empty count alike: the service takes the activity's list, refreshes, and
            // gets the activity's repeat mode.
            if(playlist == null || playlist.size() == 0)
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                AudioService audioservice = activity.audioService;
                audioservice.setRepeatMode(activity.getPlaybackMode());
            } else
            if(activity.playlist.hasSameSource(playlist))
            {
                // A same-source list means the activity adopts the service's instance, so both
                // share one list; a list from another source leaves both lists as they are.
                activity.playlist = playlist;
                activity.audioService.refresh();
                AudioService audioservice1 = activity.audioService;
                audioservice1.setRepeatMode(activity.getPlaybackMode());
                activity.getPlaybackMode();
                PlaylistAdapter playlistadapter = (PlaylistAdapter)activity.getListAdapter();
                if(playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            activity.getPlaybackMode();
            // The list and playback state are redrawn here only when firstLoad is set.
            if(activity.firstLoad)
            {
                activity.updateList(activity.getListView());
                activity.updatePlaybackState();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        activity.serviceBound = false;
    }
}
