package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection4
    implements ServiceConnection
{

    PlayerServiceConnection4(Radio91833 radio)
    {
        this.radio = radio;
    }

    /**
     * Runs on the main thread once the player service binds. The UI is synced before the playlist
     * is reconciled, so controls reflect the service state first.
     */
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        radio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        radio.audioServiceBound = true;
        Radio91833.syncPlayerUi();
        radio.updatePlayerControls();
        // A paused player is restored only while the activity is in the foreground.
        if(radio.audioService != null && radio.isForeground() && radio.audioService.getState() == PlayerState.Paused)
            Radio91833.restorePausedState(radio);
        if(radio.playlist != null && radio.audioService != null)
        {
            Playlist playlist = radio.audioService.getPlaylist();
            // A null or empty service playlist means the service has nothing yet, so the
            // activity's playlist is pushed to it instead.
            if(playlist != null && playlist.size() != 0)
            {
                // The service's playlist wins only when the current one agrees to be replaced;
                // otherwise the activity keeps its own list.
                if(radio.playlist.shouldReplaceWith(playlist))
                {
                    radio.playlist = playlist;
                    radio.audioService.playlistChanged();
                    radio.audioService.setRepeatMode(Radio91833.getSavedRepeatMode());
                    Radio91833.getSavedRepeatMode();
                    PlaylistAdapter playlistadapter1 = (PlaylistAdapter)radio.getListAdapter();
                    if(playlistadapter1 != null)
                        playlistadapter1.setPlaylist(playlist);
                }
            } else
            {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.playlistChanged();
                radio.audioService.setRepeatMode(Radio91833.getSavedRepeatMode());
            }
            Radio91833.getSavedRepeatMode();
            // The initial playlist and cache load only when the activity asked for them before the
            // service was ready.
            if(radio.loadOnServiceConnect)
            {
                Radio91833.loadInitialPlaylist(radio);
                Radio91833.loadInitialCache(radio);
            }
        }
    }

    /**
     * Only the bound flag is cleared; audioService keeps its last reference.
     */
    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.audioServiceBound = false;
    }

    final Radio91833 radio;
}
