package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Same playlist reconciliation as PlaybackServiceConnection, for Radio91827.
 */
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
        // The binder must be a ServiceBinder, or the cast throws.
        radio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        radio.serviceBound = true;
        Radio91827.refreshUi();
        radio.updatePlaybackUi();
        if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlayerState.Paused)
            Radio91827.restorePausedState(radio);
        if (radio.playlist != null && radio.audioService != null)
        {
            Playlist playlist = radio.audioService.getPlaylist();
            // An empty or missing service playlist is replaced by the activity's playlist.
            if (playlist == null || playlist.size() == 0)
            {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.preparePlaylist();
                radio.audioService.setPlaybackMode(Radio91827.getPlaybackMode());
            } else
            if (radio.playlist.matches(playlist))
            {
                radio.playlist = playlist;
                radio.audioService.preparePlaylist();
                radio.audioService.setPlaybackMode(Radio91827.getPlaybackMode());
                Radio91827.getPlaybackMode();
                PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            Radio91827.getPlaybackMode();
            // Initial selection runs only once the service playlist has been reconciled.
            if (radio.initialSelectionPending)
            {
                Radio91827.refreshPlaylistUi(radio);
                Radio91827.selectInitialTrack(radio);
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
