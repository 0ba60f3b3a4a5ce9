package com.galrilio.muzicaortodoxa;

final class TrackMetadataListener2 implements TrackInfoListener
{
	final Radio91829 radio;
	final AudioItem item;

	TrackMetadataListener2(Radio91829 owner, AudioItem queuedItem)
	{
		radio = owner;
		item = queuedItem;
	}

	/**
	 * Receive tag metadata for a track and show the track info dialog.
	 */
	@Override
	public final void onTrackInfoReceived(TrackInfo info)
	{
		radio.removeDialog(3);
		Radio91829.clearTrackInfoState(radio);
		radio.trackInfoTitle = item.getTitle();
		// A null result leaves the tag fields empty and still shows the dialog with the title and
		// URL.
		if (info == null)
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		else
		{
			radio.trackInfoArtist = info.getArtist();
			radio.trackInfoAlbum = info.getAlbum();
			radio.trackInfoYear = info.getYear();
		}
		// Tag metadata carries no stream details, so that field is cleared.
		radio.trackInfoShoutcast = "";
		radio.trackInfoUrl = item.getUrl();
		Radio91829.prepareTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio91829.refreshTrackInfoView(radio);
		radio.showDialog(2);
	}
}
