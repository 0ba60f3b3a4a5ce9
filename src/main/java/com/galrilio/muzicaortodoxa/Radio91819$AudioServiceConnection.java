/*
 * Service connection for the second station screen. On connect it takes the AudioService from the
 * binder, marks the activity bound and redraws its buttons and playback display, then reconciles
 * the service's playlist with the activity's. Reconciliation runs only when the activity already
 * has a playlist, and the saved repeat mode is applied in either matching branch. Disconnect only
 * clears the bound flag.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio91819$AudioServiceConnection implements ServiceConnection
{
    final Radio91819 activity;

    Radio91819$AudioServiceConnection(Radio91819 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder)
    {
        // The cast requires the binder to be a ServiceBinder wrapping an AudioService; any other
        // binder throws ClassCastException.
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.bound = true;
        activity.updatePlayPauseButtons(activity.audioService.isPlaying());
        activity.updatePlaybackDisplay();
        // A service paused on this playlist blinks the elapsed time again.
        if (activity.isPlaylistPlaying() && activity.audioService.getState() == PlayerState.Paused)
        {
            activity.playbackIndicator.start();
        }
        if (activity.playlist != null)
        {
            RepeatMode repeatMode = activity.readRepeatMode();
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            // An empty service playlist gets the activity's playlist; one with the same tracks
            // replaces the activity's and the adapter's.
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setRepeatMode(repeatMode);
            }
            else if (activity.playlist.hasSameSource(servicePlaylist))
            {
                // From here the activity, the service and the adapter all hold the same playlist
                // object, so selection changes made through one are seen by the others.
                activity.playlist = servicePlaylist;
                activity.audioService.refresh();
                activity.audioService.setRepeatMode(repeatMode);
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            // List position and playback start are restored only on the first launch.
            if (activity.initialSync)
            {
                activity.refreshListAdapter(activity.getListView());
                activity.updatePlaybackDisplay();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
        // audioService keeps its old reference, so code that only tests it for null still finds a
        // service.
        activity.bound = false;
    }
}
