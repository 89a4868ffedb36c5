package com.evderel.mp3fullbass.nolemot;

// Shows the track info dialog with only the item's own details
final class ShowTrackInfoRunnable
        implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    ShowTrackInfoRunnable(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.cancelTrackInfoLookup();
        // Unlike TrackInfoListenerImpl, the menu is updated here before trackInfoShown is set.
        activity.updateTrackMenu();

        activity.trackTitle = item.title;
        // Cleared so that no values from an earlier track remain in the dialog.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackPath = item.path;

        activity.fillTrackInfo();

        activity.trackInfoShown = true;

        activity.showDialog(2);
    }
}
