package com.galrilio.muzicaortodoxa;

/**
 * Shows the track info dialog with the item's title and description only, when its asset could
 * not be opened.
 */
final class ShowIoErrorCallback implements Runnable {
	final Radio91847 activity;
	final AudioItem   item;

	ShowIoErrorCallback(final Radio91847 theActivity, final AudioItem theItem) {
		activity = theActivity;
		item = theItem;
	}
	@Override
	public final void run() {
		// The progress dialog 3 goes first, and the lookup task and its item are forgotten before
		// the info dialog opens.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackInfo = null;
		activity.trackInfoTitle = item.getTitle();
		// Emptied so no tags or stream status from an earlier track remain in the dialog.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
