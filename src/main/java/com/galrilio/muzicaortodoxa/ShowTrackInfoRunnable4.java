package com.galrilio.muzicaortodoxa;

final class ShowTrackInfoRunnable4 implements Runnable
{
	final Radio91829 radio;
	final AudioItem item;

	ShowTrackInfoRunnable4(Radio91829 owner, AudioItem queuedItem)
	{
		radio = owner;
		item = queuedItem;
	}

	@Override
	public final void run()
	{
		// Shows the dialog with only title and description, for when no metadata is fetched.
		radio.removeDialog(3);
		radio.loadTask = null;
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
