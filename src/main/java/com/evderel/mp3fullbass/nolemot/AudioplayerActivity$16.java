package com.evderel.mp3fullbass.nolemot;

/**
 * Passes the finished download on to the activity together with the item it was started for.
 */
final class AudioplayerActivity$16 implements Downloader.DownloadListener
{
   final AudioItem item;
   final AudioplayerActivity this$0;

   AudioplayerActivity$16(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
   {
      this$0 = audioplayerActivity;
      item = audioitem;
   }

   @Override
   public final void onDownloaded(Download download)
   {
      this$0.handleDownload(item, download);
   }

   @Override
   public final void onStatus(String s, int i)
   {
      // Only codes -3 and -1 update downloadMessage; other codes leave it as it was.
      if (i == -3 || i == -1)
      {
         this$0.downloadMessage = s;
      }
   }
}
