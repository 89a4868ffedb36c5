/*
 * Closes the activity's progress dialog 3 and tells the user, in a long toast, that the track's
 * details could not be read.
 */
package com.evderel.mp3fullbass.nolemot;

import android.widget.Toast;

final class AudioplayerActivityErrorRunnable implements Runnable
{
   final AudioplayerActivity activity;

   AudioplayerActivityErrorRunnable(AudioplayerActivity activity)
   {
      this.activity = activity;
   }

   @Override
   public final void run()
   {
      // Removing rather than dismissing drops the dialog, so the next showDialog(3) builds it
      // afresh.
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
