package com.evderel.mp3fullbass.nolemot;

/**
 * Answers a track details lookup on the main thread.
 */
interface TrackInfoListener
{
   void onTrackInfo(TrackInfo trackInfo);
}
