/*
 * Checkbox preference whose title can span several lines once bound; apart from that it behaves
 * like the support library's CheckBoxPreference, and each constructor just passes its arguments
 * through.
 */
package com.evderel.mp3fullbass.nolemot;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference
  extends CheckBoxPreference
{
  public CustomCheckboxPreference(Context context)
  {
    super(context);
  }
  
  public CustomCheckboxPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }
  
  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr, defStyleRes);
  }
  
  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder)
  {
    super.onBindViewHolder(holder);
    // let long titles wrap instead of being cut off
    TextView title = (TextView)holder.findViewById(android.R.id.title);
    // A layout without the standard title view returns null here, and the change is then skipped.
    if (title != null) {
      title.setSingleLine(false);
    }
  }
}
