/*
 * Receives stream metadata for one AudioItem, fills the Radio91816 track-info fields from it and
 * then shows dialog 2. With usable metadata, the current song is added to the title on its own
 * line, and a five-line status block is built from the listener counts and bitrate. Otherwise only
 * the item title is used and the status block is empty. In every case, artist, album and year are
 * cleared and the scroll position is reset to the top.
 */
package com.galrilio.muzicaortodoxa;

final class MetadataListenerTwo implements MetadataListener {
   final Radio91816 radio;
   final AudioItem item;

   MetadataListenerTwo(Radio91816 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamMetadata metadata) {
      this.radio.removeDialog(3);
      this.radio.mTITask = null;
      // The check compares by reference, so only the exact object returned by empty() is rejected.
      if(metadata != null && metadata != StreamMetadata.empty()) {
         String separator = System.getProperty("line.separator");
         if(metadata.getSongTitle().length() > 0) {
            StringBuilder builder = new StringBuilder();
            String title = this.item.getTitle();
            // Example: item title Radio and song Hymn give Radio, two line separators, then Hymn,
            // leaving a blank line between them.
            this.radio.trackInfoTitle = builder.append(title).append(separator).append(separator).append(metadata.getSongTitle()).toString();
         } else {
            this.radio.trackInfoTitle = this.item.getTitle();
         }

         boolean online;
         // Any non-zero stream status counts as online.
         if(metadata.getStreamStatus() != 0) {
            online = true;
         } else {
            online = false;
         }

         String status;
         if(online) {
            status = this.radio.getString(R.string.metadata_status_online);
         } else {
            status = this.radio.getString(R.string.metadata_status_offline);
         }

         Object[] currentArgs = new Object[]{Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())};
         String current = this.radio.getString(R.string.metadata_current_listeners, currentArgs);
         Object[] peakArgs = new Object[]{Integer.valueOf(metadata.getPeakListeners())};
         String peak = this.radio.getString(R.string.metadata_peak_listeners, peakArgs);
         Object[] maxArgs = new Object[]{Integer.valueOf(metadata.getMaxListeners())};
         String max = this.radio.getString(R.string.metadata_max_listeners, maxArgs);
         Object[] bitrateArgs = new Object[]{Integer.valueOf(metadata.getBitrate())};
         // The lines are status, current and unique listeners, peak, max and bitrate, joined by
         // the platform line separator.
         this.radio.trackInfoShoutcast = new StringBuilder().append(status).append(separator).append(current).append(separator).append(peak).append(separator).append(max).append(separator).append(this.radio.getString(R.string.metadata_bitrate, bitrateArgs)).toString();
      } else {
         this.radio.trackInfoTitle = this.item.getTitle();
         this.radio.trackInfoShoutcast = "";
      }

      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoDescription = this.item.getDescription();
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.pendingTrackInfo = null;
      this.radio.showDialog(2);
   }
}
