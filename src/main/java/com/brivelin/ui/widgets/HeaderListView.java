/*
 * Draws a section header that stays pinned over the top of the list. The header view is stored
 * here but never added as a child. onMeasure measures it, onLayout and configureHeaderView place
 * it, and dispatchDraw paints it after the rows so it lies on top. The adapter, if it implements
 * HeaderAdapter, decides its state and content for the first visible row.
 */
package com.brivelin.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the current section's header pinned over its top edge. The header is not a
 * child of the list: it is measured, laid out and drawn here, and a HeaderAdapter tells for each
 * first visible row whether it shows, and binds it.
 */
public class HeaderListView extends ListView {
	private View mHeaderView;
	/**
	 * Written by configureHeaderView and read by dispatchDraw, so the header is drawn only after a
	 * state has been chosen.
	 */
	private boolean bHeaderVisible;
	private int iHeaderWidth;
	private int iHeaderHeight;
	private HeaderAdapter mAdapter;
	
	public HeaderListView(Context context) {
		super(context);
	}
	
	public HeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		// The pinned header draws over the rows, so the fading edge would show through it.
		if (mHeaderView != null)
			setFadingEdgeLength(0);
		requestLayout();
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Any other adapter turns pinning off, because configureHeaderView returns early while
		// this is null.
		mAdapter = adapter instanceof HeaderAdapter ? (HeaderAdapter) adapter : null;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			// The header gets the same size limits as the list, and its size is cached for layout.
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			iHeaderWidth = mHeaderView.getMeasuredWidth();
			iHeaderHeight = mHeaderView.getMeasuredHeight();
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs after super.onLayout so that getChildAt(0) already has its new position for the
		// pushed-up case.
		if (mHeaderView != null)
			configureHeaderView(getFirstVisiblePosition());
	}
	
	/**
	 * Shows, hides or pushes up the pinned header for the given first visible row. When the next
	 * section's row reaches the header, the header slides up with that row's top and fades out.
	 */
	public void configureHeaderView(int position) {
		// Public, so it can be called again with the new first position whenever the list scrolls.
		if (mHeaderView == null || mAdapter == null)
			return;
		
		switch (mAdapter.getPinnedHeaderState(position)) {
			case HeaderAdapter.PINNED_HEADER_GONE: {
				bHeaderVisible = false;
				break;
			}
			case HeaderAdapter.PINNED_HEADER_VISIBLE: {
				mAdapter.configurePinnedHeader(mHeaderView, position, 255);
				layoutHeader(0);
				bHeaderVisible = true;
				break;
			}
			case HeaderAdapter.PINNED_HEADER_PUSHED_UP: {
				View firstView = getChildAt(0);
				// With no row on screen, bottom equals the header height, so the header stays at 0
				// with full alpha.
				int bottom = firstView != null ? firstView.getBottom() : iHeaderHeight;
				int y = 0;
				int alpha = 255;
				if (bottom < iHeaderHeight) {
					y = bottom - iHeaderHeight;
					// Example: header height 40 and first row bottom 30 give y = -10 and alpha =
					// 255*30/40 = 191 (integer division). Multiplying first keeps the division
					// exact enough.
					alpha = 255 * (iHeaderHeight + y) / iHeaderHeight;
				}
				mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
				layoutHeader(y);
				bHeaderVisible = true;
				break;
			}
		}
		// The header is drawn outside normal child drawing, so only this redraw shows the change.
		invalidate();
	}
	
	/**
	 * New text from configurePinnedHeader asks for a layout that no parent would run, so the
	 * header is measured again here before it is placed at y.
	 */
	private void layoutHeader(int y) {
		if (mHeaderView.isLayoutRequested()) {
			measureChild(mHeaderView, MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
			iHeaderWidth = mHeaderView.getMeasuredWidth();
			iHeaderHeight = mHeaderView.getMeasuredHeight();
		}
		// The header keeps its full height and is shifted by y. A negative y slides it up past the
		// top edge.
		mHeaderView.layout(0, y, iHeaderWidth, iHeaderHeight + y);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the rows so it covers them.
		if (bHeaderVisible)
			drawChild(canvas, mHeaderView, getDrawingTime());
	}
	
}
