/*
 * Connects Radio91821 to a bound AudioService. On connect it stores the service, marks it bound
 * and refreshes the play buttons and controls. It then reconciles the activity's playlist with the
 * one the service holds. A null or empty service playlist is replaced by the activity's. A service
 * playlist with the same source is adopted by the activity and its list adapter. Any other service
 * playlist is left as it is. Disconnection only clears the bound flag.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection22
    implements ServiceConnection
{
    /**
     * The activity whose fields this callback reads and writes.
     */
    final Radio91821 activity;

    AudioServiceConnection22(Radio91821 radio91821)
    {
        activity = radio91821;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // The binder is cast to ServiceBinder, so this works only with a service whose onBind
        // returns one; its getService result is then cast to AudioService.
        activity.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        activity.serviceBound = true;
        activity.updatePlayButtons(activity.audioService.isPlaying());
        activity.updateControls();
        // A paused player on this playlist gets its paused blink as soon as the connection is made.
        if(activity.audioService != null && activity.isPlaylistActive() && activity.audioService.getState() == PlayerState.Paused)
            activity.progressTimer.start();
        // Reconciliation runs only when the activity already has a playlist to offer.
        if(activity.playlist != null && activity.audioService != null)
        {
            Playlist playlist1 = activity.audioService.getPlaylist();
            // With nothing loaded in the service, the activity's playlist is pushed in, refreshed
            // and given the default repeat mode.
            if(playlist1 == null || playlist1.size() == 0)
            {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setRepeatMode(activity.getDefaultPlaybackMode());
            } else
            if(activity.playlist.hasSameSource(playlist1))
            {
                // With the same source, the activity switches to the service's instance so both
                // sides share one object, and the adapter is pointed at it as well.
                activity.playlist = playlist1;
                activity.audioService.refresh();
                activity.audioService.setRepeatMode(activity.getDefaultPlaybackMode());
                activity.getDefaultPlaybackMode();
                PlaylistAdapter playlistadapter = (PlaylistAdapter)activity.getListAdapter();
                if(playlistadapter != null)
                    playlistadapter.setPlaylist(playlist1);
            }
            activity.getDefaultPlaybackMode();
            // On the first pass the list view is bound and the controls are refreshed once more.
            if(activity.needsInitialSelection)
            {
                activity.bindList(activity.getListView());
                activity.updateControls();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // audioService keeps its last reference here; only serviceBound marks the connection as
        // gone.
        activity.serviceBound = false;
    }
}
