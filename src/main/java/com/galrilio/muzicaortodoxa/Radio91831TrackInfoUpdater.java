/*
 * Shows dialog 2 with only the item's title and description: it removes dialog 3, clears the task
 * and pending item, blanks artist, album, year and stream text, resets the scroll offset to zero
 * and sets showingTrackInfo.
 */
package com.galrilio.muzicaortodoxa;

final class Radio91831TrackInfoUpdater implements Runnable {
	final Radio91831 radio;
	final AudioItem item;

	Radio91831TrackInfoUpdater(Radio91831 r, AudioItem audio) {
		radio = r;
		item = audio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.audioLoadTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
