package com.evderel.mp3fullbass.nolemot;

final class Audioplayer_1605630331_90b838e041$18 implements Runnable {
    final Audioplayer_1605630331_90b838e041 owner;
    final AudioItem item;

    Audioplayer_1605630331_90b838e041$18(final Audioplayer_1605630331_90b838e041 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills the same fields as $17, with artist, album and year left empty.
        owner.removeDialog(3);
        Audioplayer_1605630331_90b838e041.access$5300(owner);
        // Runs before the info fields are set, whereas $17 calls it after them.
        Audioplayer_1605630331_90b838e041.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audioplayer_1605630331_90b838e041.access$5100(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
