package com.evderel.mp3fullbass.nolemot;

/**
 * Fills outer's current-track fields for one item, then loads it. AudioItemFallbackRunnable sets
 * the same fields, and each cancels the fallback timer first.
 */
final class AudioItemTrackInfoListener implements TrackInfoCallback {

    final Audioplayer_1605629950_ad3f833bf1 outer;
    final AudioItem item;

    AudioItemTrackInfoListener(final Audioplayer_1605629950_ad3f833bf1 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.cancelFallbackTimer();
        outer.currentTitle = item.title;
        // With no track info, the metadata fields become empty strings rather than null.
        if (trackInfo != null) {
            outer.currentArtist = trackInfo.artist;
            outer.currentAlbum = trackInfo.album;
            outer.currentCoverUrl = trackInfo.coverUrl;
        } else {
            outer.currentArtist = "";
            outer.currentAlbum = "";
            outer.currentCoverUrl = "";
        }
        outer.currentDescription = "";
        outer.currentUrl = item.url;
        outer.loadMedia();

        outer.pendingPlayback = true;
        outer.cancelPreparePlayback();
        outer.showDialog(2);
    }
}
