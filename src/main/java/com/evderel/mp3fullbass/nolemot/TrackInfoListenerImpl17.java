package com.evderel.mp3fullbass.nolemot;

final class TrackInfoListenerImpl17
        implements TrackInfoListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    TrackInfoListenerImpl17(AudioplayerActivity audioplayer_1605631607_e8aed70a1c, AudioItem audioitem) {
        activity = audioplayer_1605631607_e8aed70a1c;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed and the lookup stopped before the fields are filled and dialog 2 is
        // shown.
        activity.removeDialog(3);
        activity.cancelTrackInfoLookup();
        activity.trackTitle = item.title;

        // if track info was obtained, use it...
        if (trackinfo != null) {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackGenre = trackinfo.genre;
        } else {
            // ...otherwise leave those fields empty
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }

        // The comment is always cleared, whether or not track info arrived.
        activity.trackComment = "";
        activity.trackPath = item.path;

        activity.fillTrackInfo();

        activity.trackInfoShown = true;

        activity.updateTrackMenu();

        // Shown last, after the fields and trackInfoShown are set.
        activity.showDialog(2);
    }
}
