/*
 * Shows a track's looked-up tags in dialog 2: closes progress dialog 3, drops the pending fallback
 * and lookup, takes artist, album and genre from the answer and title and path from the item.
 */
package com.evderel.mp3fullbass.nolemot;

final class AudioplayerActivityTrackInfoListener implements TrackInfoListener
{
   final AudioItem item;
   final AudioplayerActivity activity;

   AudioplayerActivityTrackInfoListener(AudioplayerActivity activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      activity.removeDialog(3);
      // Removing the fallback here stops it from replacing these details once TRACK_INFO_TIMEOUT
      // runs out.
      activity.cancelTrackInfoLookup();
      activity.trackTitle = item.title;
      // A null answer still shows dialog 2, with the three tags empty.
      if (trackInfo != null)
      {
         activity.trackArtist = trackInfo.artist;
         activity.trackAlbum = trackInfo.album;
         activity.trackGenre = trackInfo.genre;
      } else
      {
         activity.trackArtist = "";
         activity.trackAlbum = "";
         activity.trackGenre = "";
      }
      activity.trackComment = "";
      activity.trackPath = item.path;
      activity.fillTrackInfo();
      activity.trackInfoShown = true;
      activity.updateTrackMenu();
      activity.showDialog(2);
   }
}
