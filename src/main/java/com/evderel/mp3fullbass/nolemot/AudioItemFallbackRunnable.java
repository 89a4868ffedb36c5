package com.evderel.mp3fullbass.nolemot;

/**
 * Same steps as AudioItemTrackInfoListener but with empty metadata. Here updateTrackMenu
 * runs before fillTrackInfo rather than after it.
 */
final class AudioItemFallbackRunnable implements Runnable {

    final AudioplayerActivity outer;
    final AudioItem item;

    AudioItemFallbackRunnable(final AudioplayerActivity outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        outer.cancelTrackInfoLookup();
        outer.updateTrackMenu();

        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackPath = item.path;

        outer.fillTrackInfo();

        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
