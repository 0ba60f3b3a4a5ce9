/*
 * Binds Radio91840 to the playback service and reconciles the two playlists. On connect it stores
 * the service, marks it bound and syncs the buttons and playback state. If the service already
 * holds a non-empty playlist from the same source, the activity adopts it. If the service's
 * playlist is null or empty, the activity's playlist is handed to the service. A non-empty
 * playlist from another source is left alone on both sides.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection4 implements ServiceConnection {
    final Radio91840 radio;

    PlaybackServiceConnection4(Radio91840 radio) {
        this.radio = radio;
    }
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {

        radio.audioService = (AudioService)((ServiceBinder)iBinder).getService();
        radio.serviceBound = true;

        radio.updatePlayPauseButtons(radio.audioService.isPlaying());
        radio.updatePlaybackState();

        // A paused service playing this same playlist gets its paused blink straight away when the
        // connection is made.
        if(radio.audioService != null && radio.isPlayingThisPlaylist() && radio.audioService.getState() == PlayerState.Paused)
        {
            radio.progressUpdater.start();
        }

        if(radio.playlist != null && radio.audioService != null)
        {
            Playlist playlist = radio.audioService.getPlaylist();
            if(playlist != null && playlist.size() != 0)
            {
                // The service already holds a playlist: adopt it if it matches ours
                if(radio.playlist.hasSameSource(playlist))
                {
                    // After this assignment the activity and the service share one playlist
                    // object, and the adapter is pointed at it so the list shows that same
                    // instance.
                    radio.playlist = playlist;
                    radio.audioService.refresh();
                    radio.audioService.setRepeatMode(radio.getCurrentSoundType());
                    radio.getCurrentSoundType();

                    PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
                    if(adapter != null)
                       adapter.setPlaylist(playlist);
                }
            }
            else
            {
                // The service takes our playlist and uses the current sound type as its repeat
                // mode.
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(radio.getCurrentSoundType());
            }
            radio.getCurrentSoundType();

            // A pending initial sync rebuilds the list adapter and refreshes the playback state
            // once more.
            if(radio.needsInitialSync)
            {
                radio.updateListAdapter(radio.getListView());
                radio.updatePlaybackState();
            }
        }
    }

    public final void onServiceDisconnected(ComponentName componentName) {
        // Only the flag changes; audioService keeps its last reference.
        radio.serviceBound = false;
    }
}
