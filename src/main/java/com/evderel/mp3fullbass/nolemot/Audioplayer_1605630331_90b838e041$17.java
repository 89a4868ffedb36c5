package com.evderel.mp3fullbass.nolemot;

final class Audioplayer_1605630331_90b838e041$17 implements TrackInfoListener {
    final Audioplayer_1605630331_90b838e041 owner;
    final AudioItem item;

    Audioplayer_1605630331_90b838e041$17(final Audioplayer_1605630331_90b838e041 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Same steps as $18, but artist, album and year come from trackInfo when it is present.
        owner.removeDialog(3);
        Audioplayer_1605630331_90b838e041.access$5300(owner);
        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            // A null trackInfo blanks these fields rather than keeping values from an earlier
            // track.
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // The comment field is always cleared.
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audioplayer_1605630331_90b838e041.access$5100(owner);
        // Set before showDialog(2) is called.
        owner.trackInfoShown = true;
        Audioplayer_1605630331_90b838e041.access$5500(owner);
        owner.showDialog(2);
    }
}
