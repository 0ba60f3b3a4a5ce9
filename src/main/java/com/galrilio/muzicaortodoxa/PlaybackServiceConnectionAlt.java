/*
 * Connects a Radio91827 to the playback AudioService. On connect it stores the service, marks it
 * bound, updates the buttons and playback UI, and starts progressTimer when paused while playing
 * the playlist. It then reconciles playlists. An empty service playlist is filled from the screen.
 * A matching one is adopted by the screen and its adapter, and any other is left untouched.
 * Disconnect clears only serviceBound.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnectionAlt implements ServiceConnection
{
    final Radio91827 radio;

    PlaybackServiceConnectionAlt(Radio91827 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        radio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        radio.serviceBound = true;
        radio.updatePlayPauseButtons(radio.audioService.isPlaying());
        radio.updatePlaybackUi();
        if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlayerState.Paused)
            radio.progressTimer.start();
        if (radio.playlist != null && radio.audioService != null)
        {
            Playlist playlist = radio.audioService.getPlaylist();
            // A null or empty service playlist takes the screen's playlist, followed by refresh
            // and the current repeat mode.
            if (playlist == null || playlist.size() == 0)
            {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(radio.getPlaybackMode());
            } else
            if (radio.playlist.matches(playlist))
            {
                // Adopting the service's instance keeps screen and player on one shared Playlist
                // object.
                radio.playlist = playlist;
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(radio.getPlaybackMode());
                radio.getPlaybackMode();
                PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            radio.getPlaybackMode();
            // initialSelectionPending triggers a list refresh and a second playback UI update
            // before returning.
            if (radio.initialSelectionPending)
            {
                radio.refreshList(radio.getListView());
                radio.updatePlaybackUi();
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
