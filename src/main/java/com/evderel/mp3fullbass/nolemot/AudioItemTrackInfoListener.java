package com.evderel.mp3fullbass.nolemot;

/**
 * Fills outer's track fields for one item, then shows them. AudioItemFallbackRunnable sets
 * the same fields, and each cancels the fallback timer first.
 */
final class AudioItemTrackInfoListener implements TrackInfoListener {

    final AudioplayerActivity outer;
    final AudioItem item;

    AudioItemTrackInfoListener(final AudioplayerActivity outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.cancelTrackInfoLookup();
        outer.trackTitle = item.title;
        // With no track info, the metadata fields become empty strings rather than null.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackPath = item.path;
        outer.fillTrackInfo();

        outer.trackInfoShown = true;
        outer.updateTrackMenu();
        outer.showDialog(2);
    }
}
