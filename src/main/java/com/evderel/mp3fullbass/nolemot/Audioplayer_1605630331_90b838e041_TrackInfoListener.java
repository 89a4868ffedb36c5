/*
 * Copies a track info result for one audio item into the activity's track fields, after closing
 * dialog 3 and stopping the lookup, then shows dialog 2.
 */
package com.evderel.mp3fullbass.nolemot;

final class Audioplayer_1605630331_90b838e041_TrackInfoListener implements TrackInfoListener {
    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_1605630331_90b838e041_TrackInfoListener(final AudioplayerActivity owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Same steps as the fallback runnable, but artist, album and genre come from trackInfo when
        // it is present.
        owner.removeDialog(3);
        owner.cancelTrackInfoLookup();
        owner.trackTitle = item.title;
        // A null result leaves artist, album and genre as empty strings, not null.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackGenre = trackInfo.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackPath = item.path;
        owner.fillTrackInfo();
        // Set before updateTrackMenu and showDialog run, so both already see it true.
        owner.trackInfoShown = true;
        owner.updateTrackMenu();
        owner.showDialog(2);
    }
}
