/*
 * Connects Radio91834 to the audio playback service and syncs the two when binding completes. It
 * refreshes the play/pause buttons and now-playing display, and resumes progress updates for a
 * paused player on this activity's playlist. Then it either gives the service the activity's
 * playlist or adopts the service's same-source playlist for the activity and its adapter.
 * Disconnecting only clears serviceBound.
 */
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

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        radio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        radio.serviceBound = true;
        radio.updatePlayPauseButtons(radio.audioService.isPlaying());
        radio.updateNowPlaying();
        if(radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlayerState.Paused)
            radio.progressUpdater.start();
        if(radio.playlist != null && radio.audioService != null)
        {
            Object obj = radio.audioService.getPlaylist();
            // A null or empty service playlist receives this activity's playlist; a different
            // non-empty one is left alone.
            if(obj == null || ((Playlist) (obj)).size() == 0)
            {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(radio.getSavedRepeatMode());
            } else
            if(radio.playlist.hasSameSource(((Playlist) (obj))))
            {
                radio.playlist = ((Playlist) (obj));
                radio.audioService.refresh();
                radio.audioService.setRepeatMode(radio.getSavedRepeatMode());
                radio.getSavedRepeatMode();
                obj = (PlaylistAdapter)radio.getListAdapter();
                if(obj != null)
                    ((PlaylistAdapter) (obj)).setPlaylist(radio.playlist);
            }
            radio.getSavedRepeatMode();
            // The list and the now-playing display are redrawn here only on a fresh start.
            if(radio.isFreshStart)
            {
                radio.refreshList(radio.getListView());
                radio.updateNowPlaying();
            }
        }
    }

    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.serviceBound = false;
    }

    final Radio91834 radio;
}
