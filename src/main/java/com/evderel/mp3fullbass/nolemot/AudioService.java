package com.evderel.mp3fullbass.nolemot;

/**
 * Told by the playlist managers which playlist is loaded or expanded. It only keeps that
 * playlist: nothing in the app plays audio.
 */
final class AudioService
{

   /**
    * Set on a manager's worker thread, hence volatile.
    */
   static volatile Playlist playlist;

   private AudioService()
   {
   }

   static void onPlaylistLoaded(Playlist loaded)
   {
      playlist = loaded;
   }

   static void onPlaylistExpanded(Playlist expanded)
   {
      playlist = expanded;
   }
}
