/*
 * Receives track info for an item on Radio91830, removes dialog 3 and clears the task, fills the
 * activity's track-info fields, and shows dialog 2 with showingTrackInfo set.
 */
package com.galrilio.muzicaortodoxa;

final class RadioTrackInfoCallback implements TrackInfoListener {
	final Radio91830 radio;
	final AudioItem item;

	RadioTrackInfoCallback(Radio91830 r, AudioItem audio) {
		radio = r;
		item = audio;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.getTitle();
		// A null result still shows the dialog, with artist, album and year blanked so an earlier
		// track's values are not kept.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.getArtist();
			radio.trackInfoAlbum = trackInfo.getAlbum();
			radio.trackInfoYear = trackInfo.getYear();
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		// The scroll offset resets to zero so the new info opens at the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
	}
}
