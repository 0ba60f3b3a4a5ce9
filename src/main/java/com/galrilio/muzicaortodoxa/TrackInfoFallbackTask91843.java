package com.galrilio.muzicaortodoxa;

/**
 * Shows dialog 2 with only the item's title and subtitle; here the state update runs before the
 * fields are filled.
 */
final class TrackInfoFallbackTask91843 implements Runnable {
    final Radio91843 radio;
    final AudioItem item;

    TrackInfoFallbackTask91843(Radio91843 activity, AudioItem playlistItem) {
        radio = activity;
        item = playlistItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio91843.clearTrackInfo(radio);
        Radio91843.updateTrackInfoState(radio);
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoSubtitle = item.getSubtitle();
        Radio91843.refreshTrackInfoView(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
