/*
 * Forwards one download's outcome to the audio player activity, paired with the item it was
 * started for, and keeps the status message only for status codes -3 and -1.
 */
package com.evderel.mp3fullbass.nolemot;

final class AudioplayerActivityDownloadListener implements Downloader.DownloadListener
{
   final AudioItem item;
   final AudioplayerActivity activity;

   AudioplayerActivityDownloadListener(AudioplayerActivity activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onDownloaded(Download download)
   {
      activity.handleDownload(item, download);
   }

   @Override
   public final void onStatus(String s, int i)
   {
      // Other status codes are ignored, so downloadMessage keeps the last message from one of
      // these two codes.
      if (i == -3 || i == -1)
      {
         activity.downloadMessage = s;
      }
   }
}
