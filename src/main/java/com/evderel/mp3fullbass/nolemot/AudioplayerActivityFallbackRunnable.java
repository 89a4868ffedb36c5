/*
 * Shows a track's details from the item alone: closes progress dialog 3, drops any pending lookup
 * and its fallback, then shows dialog 2 with the item's title and path and every tag empty.
 */
package com.evderel.mp3fullbass.nolemot;

final class AudioplayerActivityFallbackRunnable implements Runnable
{
   final AudioItem item;
   final AudioplayerActivity activity;

   AudioplayerActivityFallbackRunnable(AudioplayerActivity activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run()
   {
      activity.removeDialog(3);
      activity.cancelTrackInfoLookup();
      activity.updateTrackMenu();
      activity.trackTitle = item.title;
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackGenre = "";
      activity.trackComment = "";
      activity.trackPath = item.path;
      activity.fillTrackInfo();
      // Keeps the details menu item disabled until dialog 2's dismiss listener clears it.
      activity.trackInfoShown = true;
      activity.showDialog(2);
   }
}
