package com.evderel.mp3fullbass.nolemot;

/**
 * The end of one download: the path of the saved file, or null when the download failed or was
 * cancelled.
 */
final class Download
{
   final String path;

   Download(String path)
   {
      this.path = path;
   }
}
