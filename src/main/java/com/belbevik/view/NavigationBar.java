/*
 * Custom navigation bar that inflates its own layout holding a left button, a right button and a
 * title, and exposes setters for their click listeners and texts.
 */
package com.belbevik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belbevik.R;

public class NavigationBar extends RelativeLayout {
	private Button	bLeftBtn;
	private Button	bRightBtn;
	private TextView tvTitle;
	
	public NavigationBar(final Context context) {
		super(context);
		initWithContext(context);
	}

	public NavigationBar(final Context context,
			final AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public NavigationBar(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	/**
	 * Every constructor ends here; inflating with this as root and attachToRoot true makes the
	 * layout's views children of this RelativeLayout, so they can be looked up by id.
	 */
	private void initWithContext(final Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.navigation_bar, this, true);

		bLeftBtn	= (Button)	 	v.findViewById(R.id.nav_bar_lbtn);
		bRightBtn	= (Button)	 	v.findViewById(R.id.nav_bar_rbtn);
		tvTitle		= (TextView)	v.findViewById(R.id.nav_bar_title);
	}

	/**
	 * The null checks keep these setters harmless when the inflated layout lacks the matching id.
	 */
	public void setOnLeftButtonClickListener(View.OnClickListener listener) {
		if(bLeftBtn != null){
			bLeftBtn.setOnClickListener(listener);
		}
	}
	
	public void setOnRightButtonClickListener(View.OnClickListener listener) {
		if(bRightBtn != null){
			bRightBtn.setOnClickListener(listener);
		}
	}
	
	public void setTitle(String title){
		if(tvTitle != null){
			tvTitle.setText(title);
		}
	}
	
	public Button getLeftButton() {
		return bLeftBtn;
	}

	public Button getRightButton() {
		return bRightBtn;
	}
	
	/**
	 * Unlike the listener and title setters, these two do not check for null, so the left and
	 * right button ids must exist in the layout.
	 */
	public void setLeftButtonTitle(String title) {
		bLeftBtn.setText(title);
	}
	
	public void setRightButtonTitle(String title) {
		bRightBtn.setText(title);
	}
}
