/*
 * Wires a Radio91826 to the playback AudioService once it is bound. On connect it stores the
 * service, syncs the play/pause buttons and progress, and starts the progress updater when paused
 * while playing from the playlist. It then reconciles playlists. An empty service playlist
 * receives the screen's playlist. A matching one replaces the screen's copy and is handed to the
 * adapter, and a non-matching one is left alone. Disconnect only clears serviceBound and keeps the
 * audioService reference.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection
{
    final Radio91826 radio;

    PlaybackServiceConnection(Radio91826 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        radio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        radio.serviceBound = true;
        radio.updatePlayPauseButtons(radio.audioService.isPlaying());
        radio.updateProgress();
        if (radio.audioService != null && radio.isPlayingFromPlaylist() && radio.audioService.getState() == PlayerState.Paused)
            radio.progressUpdater.start();
        if (radio.playlist != null && radio.audioService != null)
        {
            Playlist playlist = radio.audioService.getPlaylist();
            // Null and size 0 both count as empty, so the screen's playlist is pushed to the
            // service and the repeat mode is applied.
            if (playlist == null || playlist.size() == 0)
            {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(radio.getPlaybackMode());
            } else
            if (radio.playlist.matches(playlist))
            {
                // The screen adopts the service's instance, so later checks against it, such as
                // isSamePlaylist in the sync task, compare against the list the player uses.
                radio.playlist = playlist;
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(radio.getPlaybackMode());
                radio.getPlaybackMode();
                PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            radio.getPlaybackMode();
            // When shouldRefreshList is set, the list view is rebuilt and progress is refreshed
            // again. The return ends the method, as falling through would.
            if (radio.shouldRefreshList)
            {
                radio.updateListAdapter(radio.getListView());
                radio.updateProgress();
                return;
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.serviceBound = false;
    }
}
