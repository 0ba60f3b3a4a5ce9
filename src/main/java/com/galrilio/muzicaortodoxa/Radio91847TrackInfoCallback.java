package com.galrilio.muzicaortodoxa;

/**
 * Fills the track info fields from the tags read from a file or asset, then shows dialog 2 in
 * place of dialog 3.
 */
final class Radio91847TrackInfoCallback implements TrackInfoListener {
	final Radio91847 activity;
	final AudioItem   item;

	Radio91847TrackInfoCallback(final Radio91847 theActivity, final AudioItem theItem) {
		activity = theActivity;
		item = theItem;
	}
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// The progress dialog 3 goes first, so it does not stay open under the result.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.getTitle();
		// Without tags the dialog still opens, with the title only.
		if (info != null) {
			activity.trackInfoArtist = info.getArtist();
			activity.trackInfoAlbum = info.getAlbum();
			activity.trackInfoYear = info.getYear();
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Tags carry no stream status.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		// Each new result opens at the top, whatever offset the last one had.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.gettingTrackInfo = null;
		activity.showDialog(2);
	}
}
