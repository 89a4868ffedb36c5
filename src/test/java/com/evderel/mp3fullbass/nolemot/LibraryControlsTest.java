/*
 * Checks two layout behaviours under Robolectric. The first is how many columns the track list
 * gets for a given screen configuration; the activity needs the cache service bound through
 * AndroidHost before it is set up. The second is that the custom checkbox preference lifts the
 * one-line limit its layout gives the title once it is bound.
 */
package com.evderel.mp3fullbass.nolemot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LibraryControlsTest
{
   private int columns(String qualifiers)
   {
      // The qualifiers must be set before the activity is built, so the activity's resources are
      // chosen for them.
      RuntimeEnvironment.setQualifiers(qualifiers);
      new AndroidHost(RuntimeEnvironment.getApplication()).bindCacheService();
      Activity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      RecyclerView list = (RecyclerView) activity.findViewById(R.id.track_list);
      // The count is read from the GridLayoutManager the list uses.
      return ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
   }

   @Test
   public void theTrackListHasMoreColumnsOnALargeScreenAndTheBaseCountOtherwise()
   {
      assertEquals(2, columns("normal-port-mdpi"));
      // Any count above the base of 2 passes for a large landscape screen.
      assertTrue(columns("xlarge-land-xhdpi") > 2);
   }

   @Test
   public void aCheckboxPreferenceLetsALongTitleWrap()
   {
      Activity activity = Robolectric.setupActivity(Activity.class);
      CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
      preference.setTitle("A title far too long to fit on one line of a settings screen");
      View view = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), null);
      TextView title = (TextView) view.findViewById(android.R.id.title);
      // Inflated but not yet bound, the title is limited to one line.
      assertEquals(1, title.getMaxLines());
      preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
      // Binding lifts the limit to Integer.MAX_VALUE lines, so a long title wraps.
      assertEquals(Integer.MAX_VALUE, title.getMaxLines());
   }
}
