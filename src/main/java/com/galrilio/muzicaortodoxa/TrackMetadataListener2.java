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
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.loadTask = null;
		radio.trackInfoTitle = item.getTitle();
		// A null result leaves the tag fields empty and still shows the dialog with the title and
		// description.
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
		radio.trackInfoDescription = item.getDescription();
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
	}
}
