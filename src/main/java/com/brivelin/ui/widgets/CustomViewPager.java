/*
 * Lets a screen stop swipe paging while programmatic page changes still work.
 */
package com.brivelin.ui.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping between pages can be switched off; setCurrentItem still changes pages.
 */
public class CustomViewPager extends ViewPager {
	private boolean bPagingEnabled = true;
	
	public CustomViewPager(Context context) {
		super(context);
	}
	
	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setPagingEnabled(boolean enabled) {
		bPagingEnabled = enabled;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Short-circuit evaluation means that, while paging is off, the pager never sees the touch
		// and children keep every gesture.
		return bPagingEnabled && super.onTouchEvent(event);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false leaves the whole touch stream to the child views.
		return bPagingEnabled && super.onInterceptTouchEvent(event);
	}
	
}
