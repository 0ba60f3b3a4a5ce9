/*
 * On bind, stores the audio service, refreshes the play/pause buttons and the now-playing view,
 * starts the blink helper for a paused player, and reconciles playlists. If the service has no
 * playlist or an empty one, it takes this screen's playlist. If its non-empty playlist matches
 * this screen's, that playlist replaces the screen's own and is handed to the adapter.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioPlayerServiceConnection
    implements ServiceConnection
{

    final Radio91846 radio;

    RadioPlayerServiceConnection(Radio91846 radio1)
    {
        radio = radio1;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        radio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        radio.serviceBound = true;
        radio.updatePlayPauseButtons(radio.audioService.isPlaying());
        radio.updateNowPlaying();
        // A paused player blinks the time display only when it is on this screen's playlist.
        if (radio.audioService != null && radio.isPlayingThisPlaylist() && radio.audioService.getState() == PlayerState.Paused)
            radio.playbackHelper.start();
        if (radio.playlist != null && radio.audioService != null)
        {
            Playlist playlist = radio.audioService.getPlaylist();
            if (playlist != null && playlist.size() != 0)
            {
                // A non-empty service playlist that does not match leaves both playlists
                // unchanged, and only the settings are reloaded.
                if (radio.playlist.matches(playlist))
                {
                    radio.playlist = playlist;
                    radio.audioService.refresh();
                    // The return value of loadSettings is used as the repeat mode; with the next
                    // line and the call after the if, loadSettings runs three times on this path.
                    radio.audioService.setRepeatMode(radio.loadSettings());
                    radio.loadSettings();
                    PlaylistAdapter playlistadapter = (PlaylistAdapter)radio.getListAdapter();
                    if (playlistadapter != null)
                        playlistadapter.setPlaylist(playlist);
                }
            } else
            {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(radio.loadSettings());
            }
            radio.loadSettings();
            // The list and the now-playing view are brought up to date only on a first load.
            if (radio.needsInitialSync)
            {
                radio.refreshList(radio.getListView());
                radio.updateNowPlaying();
            }
        }
    }

    /**
     * Only the bound flag is cleared here; audioService keeps its last reference, unlike the cache
     * connection, which sets its service to null.
     */
    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.serviceBound = false;
    }
}
