/*
 * Applies the playlist manager service's results to the list activity. On LOADED or EXPANDED it
 * takes the manager's static current playlist, gives it the saved repeat mode and the activity's
 * current playlist mode, hands it to the audio service and shows it in the list; if that playlist
 * is null nothing changes. A failed load falls back to expansion, and an expansion error only
 * stops the refresh spinner. The activity registers it in onStart and unregisters it in onStop.
 */
package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handle the PlaylistManager service broadcast.
 */
public class Radio91834$PlaylistManagerReceiver
    extends BroadcastReceiver
{
    /**
     * Activity whose playlist, list and service this receiver updates; set once by the
     * constructor.
     */
    final Radio91834 radioActivity;

    public Radio91834$PlaylistManagerReceiver(Radio91834 radiolist)
    {
        radioActivity = radiolist;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.galrilio.muzicaortodoxa.Radio91834.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Loaded and ready to use
            boolean audioMatch = radioActivity.audioService != null && (radioActivity.audioService.getPlaylist() == null
                    || radioActivity.audioService.getPlaylist().isSamePlaylist(radioActivity.playlist));
            // audioMatch, computed just above, compares the service's list with the playlist the
            // activity had before the swap below, and counts a service without a playlist as a
            // match; after the swap the comparison would be against the new list.
            RepeatMode repeatMode = radioActivity.getSavedRepeatMode();
            // Read before playlist is replaced, so the mode comes from the old playlist, else the
            // service, else SEQUENTIAL.
            PlaylistMode playlistMode = radioActivity.getPlaylistMode();
            // The result is passed through a static field of the manager rather than the intent; a
            // null result skips every update in this branch.
            Playlist newPlaylist = Radio91834_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null) {
                radioActivity.playlist = newPlaylist;
                radioActivity.playlist.setRepeatMode(repeatMode);
                radioActivity.playlist.setPlaylistMode(playlistMode);

                // Carries the service's current track and player state into the new list before
                // the list is shown.
                radioActivity.updateServicePlaylist(radioActivity.playlist);

                radioActivity.refreshList(radioActivity.getListView());
                // Only the LOADED branch saves here; expansion asks the manager to save through
                // the SAVE_AFTER_EXPANDING extra set in expandPlaylist.
                radioActivity.savePlaylist();

                // When the service had no list or played the old one, it is switched to the new
                // list and refreshed.
                if (audioMatch) {
                    radioActivity.audioService.setPlaylist(radioActivity.playlist);
                    radioActivity.audioService.refresh();
                }

                radioActivity.updateNowPlaying();

                // If the service is paused on this playlist, the progress timer is restarted here;
                // apart from this, only the Paused broadcast handler starts it.
                if (radioActivity.audioService != null && radioActivity.isPlayingPlaylist()) {
                    PlayerState state = radioActivity.audioService.getState();

                    // Update the buttons
                    if (state == PlayerState.Paused) {
                        if (radioActivity.progressUpdater != null) {
                            radioActivity.progressUpdater.start();
                        }
                    }
                }
            }
        } else if ("com.galrilio.muzicaortodoxa.Radio91834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Not loaded; expand it instead
            radioActivity.expandPlaylist();
        } else if ("com.galrilio.muzicaortodoxa.Radio91834.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Expanded and ready to use
            boolean audioMatch = radioActivity.audioService != null && (radioActivity.audioService.getPlaylist() == null
                    || radioActivity.audioService.getPlaylist().isSamePlaylist(radioActivity.playlist));
            RepeatMode repeatMode = radioActivity.getSavedRepeatMode();
            PlaylistMode playlistMode = radioActivity.getPlaylistMode();
            Playlist newPlaylist = Radio91834_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null) {
                radioActivity.playlist = newPlaylist;
                radioActivity.playlist.setRepeatMode(repeatMode);
                radioActivity.playlist.setPlaylistMode(playlistMode);

                radioActivity.updateServicePlaylist(radioActivity.playlist);

                radioActivity.refreshList(radioActivity.getListView());

                if (audioMatch) {
                    radioActivity.audioService.setPlaylist(radioActivity.playlist);
                    radioActivity.audioService.refresh();
                }
            }

            // The spinner started by expandPlaylist is hidden even when no playlist came back.
            radioActivity.hideProgress();
        } else if ("com.galrilio.muzicaortodoxa.Radio91834.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Playlist got saved. Do nothing.
        } else if ("com.galrilio.muzicaortodoxa.Radio91834.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Got an error; stop the progress indicator when expanding failed
            String result = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
            PlaylistStatus status;

            if (result != null) {
                // STATUS must name a PlaylistStatus constant or valueOf throws; statuses other
                // than ERROR_EXPANDING are ignored because only expansion shows the spinner.
                status = PlaylistStatus.valueOf(result);

                switch (status) {
                case ERROR_EXPANDING:
                    radioActivity.hideProgress();
                    break;

                default:
                    break;
                }
            }
        }
    } // End onReceive ()

}
