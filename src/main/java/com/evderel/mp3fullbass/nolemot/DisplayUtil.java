package com.evderel.mp3fullbass.nolemot;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts for laying out the track list.
 */
final class DisplayUtil
{
  /**
   * True for large and extra large screens.
   */
  static boolean isLargeScreen(Context context)
  {
    int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }
  
  /**
   * The screen width in density-independent pixels, so that on a dense screen a list as wide as
   * the screen holds more columns of that width than the base count.
   */
  static int getScreenWidth(Context context)
  {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    return (int)(metrics.widthPixels / metrics.density);
  }
}
