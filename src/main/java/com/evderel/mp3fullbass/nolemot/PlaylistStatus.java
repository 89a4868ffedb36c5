package com.evderel.mp3fullbass.nolemot;

/**
 * Where a playlist manager stands. The managers store the name in shared preferences and read it
 * back with valueOf.
 */
enum PlaylistStatus
{
   UNKNOWN,

   LOADING,
   FRESH,
   STALE,
   NOT_FOUND,
   ERROR_LOADING,
   CANCELLED_LOADING,

   EXPANDING,
   EXPANDED,
   ERROR_EXPANDING,
   CANCELLED_EXPANDING,

   SAVING,
   SAVED,
   ERROR_SAVING
}
