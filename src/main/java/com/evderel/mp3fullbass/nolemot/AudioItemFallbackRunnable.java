package com.evderel.mp3fullbass.nolemot;

/**
 * Same steps as AudioItemTrackInfoListener but with empty metadata. Here cancelPreparePlayback
 * runs before loadMedia rather than after it.
 */
final class AudioItemFallbackRunnable implements Runnable {

    final Audioplayer_1605629950_ad3f833bf1 outer;
    final AudioItem item;

    AudioItemFallbackRunnable(final Audioplayer_1605629950_ad3f833bf1 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        outer.cancelFallbackTimer();
        outer.cancelPreparePlayback();

        outer.currentTitle = item.title;
        outer.currentArtist = "";
        outer.currentAlbum = "";
        outer.currentCoverUrl = "";
        outer.currentDescription = "";
        outer.currentUrl = item.url;

        outer.loadMedia();

        outer.pendingPlayback = true;
        outer.showDialog(2);
    }
}
