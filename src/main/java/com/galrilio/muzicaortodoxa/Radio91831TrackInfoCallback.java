package com.galrilio.muzicaortodoxa;

/**
 * Fills the track info fields once loading finishes and swaps the progress dialog (3) for the info
 * dialog (2).
 */
final class Radio91831TrackInfoCallback implements TrackInfoListener {
	final Radio91831 radio;
	final AudioItem item;

	Radio91831TrackInfoCallback(Radio91831 r, AudioItem audio) {
		radio = r;
		item = audio;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio91831.stopTrackInfoLoad(radio);
		radio.trackInfoTitle = item.getTitle();
		// A null result still shows the dialog, with blank artist, album and year.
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
		radio.trackInfoSubtitle = item.getSubtitle();
		Radio91831.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio91831.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
