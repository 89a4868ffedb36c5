package com.evderel.mp3fullbass.nolemot;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app's launcher screen under Robolectric, with AndroidHost playing Android's part, and
 * prints the track titles the screen lists. Not a test: run it with
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
   @Test
   public void start() throws Exception
   {
      AndroidHost host = new AndroidHost(RuntimeEnvironment.getApplication());
      host.bindCacheService();
      AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
      RecyclerView list = (RecyclerView) activity.findViewById(R.id.track_list);
      // Each run delivers the playlist broadcasts and runs the services they start.
      for (int run = 0; run < 3 && list.getAdapter() == null; run++)
      {
         host.runStartedServices();
      }
      shadowOf(Looper.getMainLooper()).runToEndOfTasks();
      for (int i = 0; i < list.getChildCount(); i++)
      {
         System.out.println(((TextView) list.getChildAt(i)).getText());
      }
   }
}
