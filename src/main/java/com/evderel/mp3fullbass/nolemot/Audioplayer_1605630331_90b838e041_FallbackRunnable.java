package com.evderel.mp3fullbass.nolemot;

final class Audioplayer_1605630331_90b838e041_FallbackRunnable implements Runnable {
    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_1605630331_90b838e041_FallbackRunnable(final AudioplayerActivity owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills the same fields as the track info listener, with artist, album and genre left empty.
        owner.removeDialog(3);
        owner.cancelTrackInfoLookup();
        // Runs before the info fields are set, whereas the track info listener calls it after them.
        owner.updateTrackMenu();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackPath = item.path;
        owner.fillTrackInfo();
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
