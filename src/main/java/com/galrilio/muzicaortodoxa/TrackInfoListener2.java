package com.galrilio.muzicaortodoxa;

/**
 * Fills the track info dialog from track tags, falling back to empty fields when no info was
 * found.
 */
final class TrackInfoListener2 implements TrackInfoListener {

    final Radio91832 radio;
    final AudioItem item;

    TrackInfoListener2(Radio91832 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);

        Radio91832.resetTrackInfoState(radio);

        radio.trackInfoTitle = item.getTitle();
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // Tag info has no stream details, so that text is always cleared.
        radio.trackInfoShoutcast = "";

        radio.trackInfoUrl = item.getUrl();

        Radio91832.prepareTrackInfoDialog(radio);
        radio.showingTrackInfo = true;
        Radio91832.updateTrackInfoDialog(radio);

        radio.showDialog(2);
    }
}
