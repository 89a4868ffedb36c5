/*
 * Grid layout manager that, on large screens, fits its column count to the RecyclerView's actual
 * width, so columns stay close to the width the base count would give across the whole screen. It
 * holds the attached RecyclerView only weakly, and when attached before layout it defers the
 * calculation to a one-shot global layout listener.
 */
package com.evderel.mp3fullbass.nolemot;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager
  extends GridLayoutManager
{
  /**
   * Mirrors the last value passed to setSpanCount and is the base for the next recalculation, so
   * the count never drops below an earlier result.
   */
  protected int spanCount;
  protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
  
  public ColumnGridLayoutManager(Context context, int spanCount)
  {
    super(context, spanCount);
  }
  
  /**
   * Returns a count of at least baseSpanCount; with no attached RecyclerView, or on a screen that
   * is not large, the base comes back unchanged.
   */
  protected final int calculateSpanCount(int baseSpanCount)
  {
    RecyclerView recyclerView = recyclerRef.get();
    if (recyclerView == null) {
      return baseSpanCount;
    }
    if (recyclerView.getWidth() == 0)
    {
      // not laid out yet: recalculate once the width is known
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
      return baseSpanCount;
    }
    Context context = recyclerView.getContext();
    if (DisplayUtil.isLargeScreen(context))
    {
      int width = recyclerView.getWidth();
      int targetColumnWidth = DisplayUtil.getScreenWidth(context) / baseSpanCount;
      int step = 0;
      int bestDiff = Integer.MAX_VALUE;
      int bestCount = baseSpanCount;
      int previousDiff = Integer.MAX_VALUE;
      // try up to nine column counts from the base one and stop once the fit gets worse
      while (step < 9)
      {
        int count = baseSpanCount + step;
        int diff = Math.abs(width / count - targetColumnWidth);
        if (diff < bestDiff)
        {
          bestCount = count;
          bestDiff = diff;
        }
        else if (diff > previousDiff)
        {
          return bestCount;
        }
        step++;
        previousDiff = diff;
      }
      return bestCount;
    }
    return baseSpanCount;
  }
  
  @Override
  public void onAttachedToWindow(RecyclerView recyclerView)
  {
    super.onAttachedToWindow(recyclerView);
    // Set before calculateSpanCount, which reads this reference.
    recyclerRef = new WeakReference<>(recyclerView);
    setSpanCount(calculateSpanCount(spanCount));
  }
  
  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
  {
    super.onDetachedFromWindow(recyclerView, recycler);
    // Cleared so that a recalculation while detached falls back to the base count.
    recyclerRef = new WeakReference<>(null);
  }
  
  @Override
  public void setSpanCount(int count)
  {
    super.setSpanCount(count);
    spanCount = count;
  }
  
  protected final class SpanCountUpdater
    implements ViewTreeObserver.OnGlobalLayoutListener
  {
    private RecyclerView recyclerView;
    
    public SpanCountUpdater(RecyclerView recyclerView)
    {
      this.recyclerView = recyclerView;
    }
    
    @Override
    public final void onGlobalLayout()
    {
      // Removes itself first so it fires once; removeGlobalOnLayoutListener is the pre-Jelly Bean
      // name of the same call. If the width is still 0, calculateSpanCount registers a new
      // listener.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
    }
  }
}
