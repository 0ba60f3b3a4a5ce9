/*
 * Applies the playlist manager service's results to the activity. PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED take the new playlist from the static holder in Radio91828_PlaylistManager,
 * give it the saved repeat and shuffle modes, and install it in the activity, the list and the
 * service. PLAYLIST_NOT_LOADED starts an expansion instead. The spinner started by expandPlaylist
 * is hidden when expansion ends or fails with ERROR_EXPANDING. An empty holder leaves the current
 * playlist in place.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for handling playlist manager messages.
 */
public class Radio91828$PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * Activity instance that created the receiver
     */
    final Radio91828 activity;

    /**
     * Constructs a receiver object for the given activity.
     */
    public Radio91828$PlaylistManagerReceiver(Radio91828 activity) {
        super();
        this.activity = activity;
    }

    /**
     * Called when this broadcast receiver receives a broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.galrilio.muzicaortodoxa.Radio91828.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Taken before activity.playlist is replaced, so it tells whether the service held the
            // old playlist or none; with no service it is false. When true it forces the new list
            // onto the service below, even where syncServicePlaylist returned early.
            boolean playlistsMatch = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().matches(activity.playlist));
            // Modes are read before the swap so the new playlist keeps the user's saved choices,
            // not the ones it was stored or built with.
            RepeatMode repeatMode = activity.currentPlaybackMode();
            PlaylistMode mode = activity.getPlaybackMode();
            Playlist loadedPlaylist = Radio91828_PlaylistManager.getPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(mode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                // Only the loaded branch writes the playlist back through savePlaylist; an
                // expansion is started with SAVE_AFTER_EXPANDING instead.
                activity.savePlaylist();
                if (playlistsMatch) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.updatePlaybackState();

                // A paused service on this playlist gets the timer restarted, as the playback
                // receiver's Paused branch would do.
                if (activity.audioService != null && activity.isPlayingPlaylist() &&
                        activity.audioService.getState() == PlayerState.Paused) {
                    if (activity.progressUpdater != null) {
                        activity.progressUpdater.start();
                    }
                }
            }
        } else if ("com.galrilio.muzicaortodoxa.Radio91828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            activity.expandPlaylist();
        } else if ("com.galrilio.muzicaortodoxa.Radio91828.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playlistsMatch = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().matches(activity.playlist));
            RepeatMode repeatMode = activity.currentPlaybackMode();
            PlaylistMode mode = activity.getPlaybackMode();
            Playlist expandedPlaylist = Radio91828_PlaylistManager.getPlaylist();
            if (expandedPlaylist != null) {
                activity.playlist = expandedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(mode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                if (playlistsMatch) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            activity.hideProgress();
        } else if ("com.galrilio.muzicaortodoxa.Radio91828.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // nothing to do
        } else if ("com.galrilio.muzicaortodoxa.Radio91828.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // PlaylistStatus.valueOf throws on an unknown name; only ERROR_EXPANDING hides the
                // spinner, and other statuses leave it showing.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideProgress();
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
