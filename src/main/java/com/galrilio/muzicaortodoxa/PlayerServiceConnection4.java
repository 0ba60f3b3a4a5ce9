/*
 * Binds Radio91833 to the audio playback service and brings the activity and service into line on
 * connect. The play/pause buttons and playback display are refreshed from the service first. If
 * the service has no playlist, the activity's playlist is handed to it. If the service already
 * plays a playlist with the same source, the activity adopts the service's instance and points its
 * list adapter at it. In both cases the service takes its repeat mode from the activity, and
 * disconnecting only clears serviceBound.
 */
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

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        radio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        radio.serviceBound = true;
        radio.updatePlayPauseButtons(radio.audioService.isPlaying());
        radio.refreshPlaybackUi();
        // A paused player is restored only while it plays this activity's playlist.
        if(radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlayerState.Paused)
            radio.progressUpdater.start();
        if(radio.playlist != null && radio.audioService != null)
        {
            Playlist playlist = radio.audioService.getPlaylist();
            if(playlist != null && playlist.size() != 0)
            {
                // A different non-empty playlist in the service is left untouched, and the
                // activity keeps its own.
                if(radio.playlist.hasSameSource(playlist))
                {
                    // After this the activity, its list adapter and the service all work on one
                    // playlist object.
                    radio.playlist = playlist;
                    radio.audioService.refresh();
                    radio.audioService.setRepeatMode(radio.getRepeatMode());
                    radio.getRepeatMode();
                    PlaylistAdapter playlistadapter1 = (PlaylistAdapter)radio.getListAdapter();
                    if(playlistadapter1 != null)
                        playlistadapter1.setPlaylist(playlist);
                }
            } else
            {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(radio.getRepeatMode());
            }
            radio.getRepeatMode();
            // The list and the playback display are brought up to date only on the first load,
            // when the activity asked for it before the service was ready.
            if(radio.firstLoad)
            {
                radio.updateListAdapter(radio.getListView());
                radio.refreshPlaybackUi();
            }
        }
    }

    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.serviceBound = false;
    }

    final Radio91833 radio;
}
