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
		// Shows the dialog with only title and URL, for when no metadata is fetched.
		radio.removeDialog(3);
		Radio91829.clearTrackInfoState(radio);
		Radio91829.refreshTrackInfoView(radio);
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoUrl = item.getUrl();
		Radio91829.prepareTrackInfo(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
