/*
 * Table layout that inflates the tab bar layout into itself and lets one click listener serve all
 * five tabs.
 */
package com.belbevik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;

import com.belbevik.R;

public class TabBar extends TableLayout{
  public TabBar(Context context) {
    super(context);
    initWithContext(context);
  }
  
  public TabBar(Context context , AttributeSet attrs){
    super(context, attrs);
    initWithContext(context);
  }
  
  private void initWithContext(Context context) {
    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.tab_bar, this, true);
  }
  
  /**
   * The same listener is attached to each of the five tab views, so it has to tell tabs apart by
   * the clicked view's id; a missing id makes findViewById return null and this call throw.
   */
  public void setOnTabClickListener(View.OnClickListener listener){
    this.findViewById(R.id.tab_bar_contact).setOnClickListener(listener);
    this.findViewById(R.id.tab_bar_takephoto).setOnClickListener(listener);
    this.findViewById(R.id.tab_bar_placecall).setOnClickListener(listener);
    this.findViewById(R.id.tab_bar_profile).setOnClickListener(listener);
    this.findViewById(R.id.tab_bar_help).setOnClickListener(listener);
  }
}
