package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnectionAlt2
    implements ServiceConnection
{

    PlayerServiceConnectionAlt2(Radio91834 radio)
    {
        this.radio = radio;
    }

    /**
     * Same as the other player connection: the UI is synced first, then the playlists are
     * reconciled.
     */
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        radio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        radio.audioServiceBound = true;
        Radio91834.syncPlayerUi();
        radio.updatePlayerControls();
        if(radio.audioService != null && radio.isForeground() && radio.audioService.getState() == PlayerState.Paused)
            Radio91834.restorePausedState(radio);
        if(radio.playlist != null && radio.audioService != null)
        {
            Object obj = radio.audioService.getPlaylist();
            // A null or empty service playlist is filled from the activity's own.
            if(obj == null || ((Playlist) (obj)).size() == 0)
            {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.playlistChanged();
                radio.audioService.setRepeatMode(Radio91834.getSavedRepeatMode());
            } else
            if(radio.playlist.shouldReplaceWith(((Playlist) (obj))))
            {
                radio.playlist = ((Playlist) (obj));
                radio.audioService.playlistChanged();
                radio.audioService.setRepeatMode(Radio91834.getSavedRepeatMode());
                Radio91834.getSavedRepeatMode();
                obj = (PlaylistAdapter)radio.getListAdapter();
                if(obj != null)
                    ((PlaylistAdapter) (obj)).setPlaylist(radio.playlist);
            }
            Radio91834.getSavedRepeatMode();
            // The initial playlist and cache are loaded only if a load was deferred until connect.
            if(radio.loadOnServiceConnect)
            {
                Radio91834.loadInitialPlaylist(radio);
                Radio91834.loadInitialCache(radio);
            }
        }
    }

    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.audioServiceBound = false;
    }

    final Radio91834 radio;
}
