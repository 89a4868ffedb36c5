package com.evderel.mp3fullbass.nolemot;

/**
 * Shows the same details without fetched info: only title and path come from the item, the other
 * fields are blank.
 */
final class AudioplayerActivity$18 implements Runnable
{
   final AudioItem item;
   final AudioplayerActivity this$0;

   AudioplayerActivity$18(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
   {
      this$0 = audioplayerActivity;
      item = audioitem;
   }

   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      this$0.cancelTrackInfoLookup();
      this$0.updateTrackMenu();
      this$0.trackTitle = item.title;
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
      this$0.trackComment = "";
      this$0.trackPath = item.path;
      this$0.fillTrackInfo();
      this$0.trackInfoShown = true;
      this$0.showDialog(2);
   }
}
