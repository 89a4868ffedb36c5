package com.evderel.mp3fullbass.nolemot;

/**
 * The tags read from a track: artist, album and genre; any of them is an empty string when the
 * track has no such tag.
 */
final class TrackInfo
{
   final String artist;
   final String album;
   final String genre;

   TrackInfo(String artist, String album, String genre)
   {
      this.artist = artist;
      this.album = album;
      this.genre = genre;
   }
}
