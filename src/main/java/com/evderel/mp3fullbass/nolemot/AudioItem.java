package com.evderel.mp3fullbass.nolemot;

/**
 * One track of a playlist: where it is, and what the screen shows about it.
 */
final class AudioItem
{

   /**
    * The track's URL.
    */
   final String path;

   final String title;

   final String description;

   final String type;

   AudioItem(String path, String title, String description, String type)
   {
      this.path = path;
      this.title = title;
      this.description = description;
      this.type = type;
   }
}
