package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the player service and reconciles its playlist with the activity's own playlist.
 */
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
        // The binder is cast to ServiceBinder, so only a binder of that type may be passed here.
        radio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        radio.serviceConnected = true;
        Radio91826.refreshUi();
        radio.updateProgress();
        if (radio.audioService != null && radio.isPlayingFromPlaylist() && radio.audioService.getState() == PlayerState.Paused)
            Radio91826.restorePausedState(radio);
        if (radio.playlist != null && radio.audioService != null)
        {
            Playlist playlist = radio.audioService.getPlaylist();
            // A player with no playlist, or an empty one, takes the activity's playlist.
            if (playlist == null || playlist.size() == 0)
            {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.preparePlaylist();
                radio.audioService.setPlaybackMode(Radio91826.getPlaybackMode());
            } else
            if (radio.playlist.matches(playlist))
            {
                radio.playlist = playlist;
                radio.audioService.preparePlaylist();
                radio.audioService.setPlaybackMode(Radio91826.getPlaybackMode());
                Radio91826.getPlaybackMode();
                PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            Radio91826.getPlaybackMode();
            // The early return only skips the rest of this method; no further steps follow.
            if (radio.shouldRefreshList)
            {
                Radio91826.refreshPlaylistUi(radio);
                Radio91826.selectInitialTrack(radio);
                return;
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.serviceConnected = false;
    }
}
