/*
 * Handles the binding to the audio player service for a Radio91850. On connect it stores the
 * service, syncs the play/pause buttons and playback UI, and starts the progress updater if the
 * player is paused on this playlist. It then reconciles playlists: an empty player takes the
 * activity's playlist, while one from the same source replaces the activity's copy. On disconnect
 * only isServiceBound is cleared.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {

    final Radio91850 activity;

    PlayerServiceConnection(Radio91850 radio) {
        super();
        activity = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.isServiceBound = true;
        activity.updatePlayPauseButtons(activity.audioService.isPlaying());
        activity.updatePlaybackUi();

        // A paused player on this activity's playlist gets its paused blink as soon as it binds.
        if (activity.audioService != null && activity.isCurrentPlaylistPlaying()) {
            PlayerState state = activity.audioService.getState();
            if (state == PlayerState.Paused) {
                activity.progressUpdater.start();
            }
        }

        // Both the activity's playlist and the service must exist before the two playlists can be
        // compared.
        if (activity.playlist != null && activity.audioService != null) {
            Playlist rememberedPlaylist = activity.audioService.getPlaylist();
            // An absent or empty player playlist is filled from the activity's, then refreshed and
            // given the stored repeat mode.
            if (rememberedPlaylist == null || rememberedPlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setRepeatMode(activity.readPlaybackMode());
            } else if (activity.playlist.hasSameSource(rememberedPlaylist)) {
                activity.playlist = rememberedPlaylist;
                activity.audioService.refresh();
                activity.audioService.setRepeatMode(activity.readPlaybackMode());
                activity.readPlaybackMode();
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(rememberedPlaylist);
                }
            }

            activity.readPlaybackMode();
            // Only on the first load is the list adapter rebuilt and the playback UI refreshed
            // once more.
            if (activity.firstLoad) {
                activity.updateListAdapter(activity.getListView());
                activity.updatePlaybackUi();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.isServiceBound = false;
    }
}
