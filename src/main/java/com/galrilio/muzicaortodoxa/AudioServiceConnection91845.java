/*
 * Connects Radio91845 to the audio service. On bind it keeps the service from the binder, sets
 * serviceConnected, and refreshes the play/pause buttons and now-playing display. It then syncs
 * playlists: the service adopts the activity's list when it has none, or the activity adopts the
 * service's list when both come from the same source. Unbinding clears serviceConnected and
 * nothing else.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection91845
    implements ServiceConnection
{

    final Radio91845 activity;

    AudioServiceConnection91845(Radio91845 radio91845)
    {
        activity = radio91845;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        activity.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        activity.serviceConnected = true;
        activity.updatePlayPauseButtons(activity.audioService.isPlaying());
        activity.updateNowPlaying();
        // A paused service that is playing this playlist gets its paused blink started at once
        // on connect.
        if(activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused) {
            activity.progressUpdater.start();
        }
        // Without an activity playlist there is nothing to sync, so the method ends after the
        // display updates.
        if(activity.playlist == null || activity.audioService == null){
            return;
        }
        Playlist playlist = activity.audioService.getPlaylist();
        if(playlist != null && playlist.size() != 0){
            // A service list from another source is left in place, and so is the activity's own.
            if(activity.playlist.hasSameSource(playlist)){
                activity.playlist = playlist;
                activity.audioService.refresh();
                AudioService audioservice1 = activity.audioService;
                audioservice1.setRepeatMode(activity.getRepeatMode());
                activity.getRepeatMode();
                PlaylistAdapter playlistadapter = (PlaylistAdapter)activity.getListAdapter();
                if(playlistadapter != null){
                    playlistadapter.setPlaylist(playlist);
                }
            }
        } else{
            // Reached when the service list is null or has size 0.
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.refresh();
            AudioService audioservice = activity.audioService;
            audioservice.setRepeatMode(activity.getRepeatMode());
        }
        activity.getRepeatMode();
        // pendingSync alone decides whether the list view is rebuilt once the playlists are
        // settled.
        if(activity.pendingSync){
            activity.refreshList(activity.getListView());
            activity.updateNowPlaying();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        activity.serviceConnected = false;
    }
}
