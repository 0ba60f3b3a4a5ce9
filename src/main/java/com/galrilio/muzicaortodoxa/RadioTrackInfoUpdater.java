/*
 * Shows dialog 2 on Radio91830 with only the item's title and description: it removes dialog 3,
 * clears the task and item, blanks artist, album, year and stream text, resets the scroll offset
 * and sets showingTrackInfo.
 */
package com.galrilio.muzicaortodoxa;

final class RadioTrackInfoUpdater implements Runnable {
	final Radio91830 radio;
	final AudioItem item;

	RadioTrackInfoUpdater(Radio91830 r, AudioItem audio) {
		radio = r;
		item = audio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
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
