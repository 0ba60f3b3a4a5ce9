package com.galrilio.muzicaortodoxa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** BroadcastReceiver that receives reports from the playlist manager. */
public class Radio91818$PlaylistManagerReceiver extends BroadcastReceiver {

  final Radio91818 activity;

  public Radio91818$PlaylistManagerReceiver(Radio91818 activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("com.galrilio.muzicaortodoxa.Radio91818.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
      // The match is checked before the playlist field is replaced; a service with no playlist
      // also counts as a match.
      boolean playlistMatches = ((activity.audioService != null) && ((activity.audioService.getPlaylist() == null) ||
          (activity.audioService.getPlaylist().matches(activity.playlist))));

      // Load the loaded playlist
      RepeatMode repeatMode = activity.getCurrentRepeatMode();
      PlaylistMode mode = activity.getPlaylistMode();
      // The manager passes the loaded list through a static field.
      Playlist p = Radio91818_PlaylistManager.getCurrentPlaylist();
      if (p != null) {
        activity.playlist = p;
        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setPlaylistMode(mode);

        // Attach the playlist to the service
        activity.attachPlaylist(activity.playlist);

        // Refresh the display
        activity.refreshList(activity.getListView());

        // Save the playlist to file
        activity.savePlaylist();

        // Attach the playlist to the audio service if it is playing originally
        if (playlistMatches) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refresh();
        }

        activity.updatePlaybackUi();
        // Now update the state
        if ((activity.audioService != null) && (activity.isPlayingThisPlaylist()) && (activity.audioService.getState() == PlayerState.Paused)) {
          if (activity.progressTimer != null) {
            activity.progressTimer.start();
          }
        }
      }
    } else if ("com.galrilio.muzicaortodoxa.Radio91818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
      // The new playlist could not be loaded, request expansion
      activity.expandPlaylist();
    } else if ("com.galrilio.muzicaortodoxa.Radio91818.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
      boolean playlistMatches = ((activity.audioService != null) && ((activity.audioService.getPlaylist() == null) ||
          (activity.audioService.getPlaylist().matches(activity.playlist))));

      RepeatMode repeatMode = activity.getCurrentRepeatMode();
      PlaylistMode mode = activity.getPlaylistMode();
      Playlist p = Radio91818_PlaylistManager.getCurrentPlaylist();
      if (p != null) {
        activity.playlist = p;
        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setPlaylistMode(mode);

        // Attach the playlist to the service
        activity.attachPlaylist(activity.playlist);

        // Refresh the display
        activity.refreshList(activity.getListView());

        // Attach the playlist to the audio service if it is playing originally
        if (playlistMatches) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refresh();
        }
      }

      // Runs even when no playlist arrived, so the spinner always stops.
      activity.hideRefreshProgress();
    } else if ("com.galrilio.muzicaortodoxa.Radio91818.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      // Nothing to do
    } else if ("com.galrilio.muzicaortodoxa.Radio91818.PlaylistManager.broadcast.ERROR".equals(action)) {
      String status = intent.getStringExtra("com.galrilio.muzicaortodoxa.PlaylistManager.extra.STATUS");
      PlaylistStatus loadStatus = null;
      if (status != null) {
        // valueOf throws on an unknown status string.
        loadStatus = PlaylistStatus.valueOf(status);
        switch (loadStatus) {
        case ERROR_EXPANDING:
          activity.hideRefreshProgress();
          break;
        default:
          break;
        }
      }
    }
  }
}
