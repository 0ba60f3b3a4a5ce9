/*
 * Binds the Radio91816 activity to the playback service. On connect it stores the service, sets
 * the bound flag, refreshes the play/pause buttons and progress, and then reconciles the two
 * playlists. If the service holds a non-empty playlist that matches the activity's, the activity
 * takes the service's instance and the list adapter is pointed at it. If the service holds no
 * playlist or an empty one, the activity's playlist is pushed into it. Disconnecting only clears
 * the bound flag and leaves audioService set.
 */
package com.galrilio.muzicaortodoxa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection2 implements ServiceConnection {
   final Radio91816 radio;

   AudioServiceConnection2(Radio91816 radio) {
      this.radio = radio;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is cast to ServiceBinder, so any other binder type throws ClassCastException
      // here.
      this.radio.audioService = (AudioService)((ServiceBinder)binder).getService();
      this.radio.serviceBound = true;
      this.radio.updatePlayPauseButtons(this.radio.audioService.isPlaying());
      this.radio.updateProgress();
      // Restarts the blink when this playlist is paused in the service.
      if(this.radio.audioService != null && this.radio.isPlayingThisPlaylist() && this.radio.audioService.getState() == PlayerState.Paused) {
         this.radio.positionTicker.start();
      }

      if(this.radio.playlist != null && this.radio.audioService != null) {
         Playlist servicePlaylist = this.radio.audioService.getPlaylist();
         if(servicePlaylist != null && servicePlaylist.size() != 0) {
            // When the service playlist does not match, nothing changes and the activity keeps its
            // own list.
            if(this.radio.playlist.matches(servicePlaylist)) {
               // After this assignment the activity and the service share one Playlist object
               // rather than two equal ones.
               this.radio.playlist = servicePlaylist;
               this.radio.audioService.refresh();
               this.radio.audioService.setRepeatMode(this.radio.getRepeatMode());
               this.radio.getRepeatMode();
               PlaylistAdapter adapter = (PlaylistAdapter)this.radio.getListAdapter();
               if(adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            this.radio.audioService.setPlaylist(this.radio.playlist);
            this.radio.audioService.refresh();
            this.radio.audioService.setRepeatMode(this.radio.getRepeatMode());
         }

         this.radio.getRepeatMode();
         // On first run the adapter is rebuilt and progress is redrawn once the playlist is
         // settled.
         if(this.radio.firstRun) {
            this.radio.updateListAdapter(this.radio.getListView());
            this.radio.updateProgress();
         }
      }

   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      this.radio.serviceBound = false;
   }
}
