package com.evderel.mp3fullbass.nolemot;

/**
 * Fills the track details from the item and the fetched info, then shows dialog 2.
 */
final class AudioplayerActivity$17 implements TrackInfoListener
{
   final AudioItem item;
   final AudioplayerActivity this$0;

   AudioplayerActivity$17(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
   {
      this$0 = audioplayerActivity;
      item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      this$0.removeDialog(3);
      this$0.cancelTrackInfoLookup();
      this$0.trackTitle = item.title;
      // Null info blanks artist, album and genre so values from a previously shown track do not
      // linger.
      if (trackinfo != null)
      {
         this$0.trackArtist = trackinfo.artist;
         this$0.trackAlbum = trackinfo.album;
         this$0.trackGenre = trackinfo.genre;
      } else
      {
         this$0.trackArtist = "";
         this$0.trackAlbum = "";
         this$0.trackGenre = "";
      }
      this$0.trackComment = "";
      this$0.trackPath = item.path;
      this$0.fillTrackInfo();
      // Set before showDialog so the flag is already true when the dialog appears.
      this$0.trackInfoShown = true;
      this$0.updateTrackMenu();
      this$0.showDialog(2);
   }
}
