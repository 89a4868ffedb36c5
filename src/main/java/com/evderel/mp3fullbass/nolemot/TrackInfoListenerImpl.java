/*
 * Takes the result of a track info lookup for one item, fills the activity's track fields from it
 * and opens dialog 2.
 */
package com.evderel.mp3fullbass.nolemot;

final class TrackInfoListenerImpl
        implements TrackInfoListener {
    final AudioplayerActivity activity;
    final AudioItem item;

    TrackInfoListenerImpl(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.cancelTrackInfoLookup();
        // The title always comes from the item, whatever the lookup returned.
        activity.trackTitle = item.title;

        // if track info was obtained, use it...
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        } else {
            // ...otherwise leave those fields empty
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }

        // Comment and path are set the same way whether or not info was found.
        activity.trackComment = "";
        activity.trackPath = item.path;

        activity.fillTrackInfo();

        activity.trackInfoShown = true;

        // The menu is updated only after trackInfoShown is already true.
        activity.updateTrackMenu();

        activity.showDialog(2);
    }
}
