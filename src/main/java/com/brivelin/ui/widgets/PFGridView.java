/*
 * Lays out adapter items as a staggered grid of equal-width columns, sizing each item from its
 * Item width and height, and keeps only the items near the visible area attached as children.
 * generateMatrixPositions computes one slot rectangle per item up front, and onMeasure replays the
 * same column placement to size the view to its tallest column. onLayout and request compare those
 * slots with the screen Y of this view and of its grandparent: removeNonVisibleItems detaches and
 * queues children that left the window, and fillList adds items at either end, reusing queued
 * views. mTopViewIndex and mBottomViewIndex bound the attached run, and a data change or new
 * column width forces the slots to be rebuilt at the next layout.
 */
package com.brivelin.ui.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brivelin.R;
import com.brivelin.model.Item;
import com.brivelin.utils.ImageWorker;

import java.util.LinkedList;
import java.util.Queue;
import java.util.TreeMap;

public class PFGridView extends AdapterView<BaseAdapter> {
	 /**
	  * Slot rectangle for one item, in this view's coordinates, used both to measure the child
	  * exactly and to place it.
	  */
	 private class ViewGrid {
	        int left;
	        int top;
	        int right;
	        int bottom;
	        public ViewGrid(int left, int top, int right, int bottom) {
	            this.left = left;
	            this.top = top;
	            this.right = right;
	            this.bottom = bottom;
	        }
	    }
	 /**
	  * Extra pixels below the visible limit within which items are still attached, so children are
	  * added slightly before they scroll into view.
	  */
	 private static long OFFSET=200;
    protected BaseAdapter mAdapter;
    
    // used for holding views positions
    private TreeMap<Integer, ViewGrid> mPositionViews;
    /**
     * Map keys in ascending order; the code reads index i as the slot of adapter item i, since
     * filling the shortest column makes tops grow with position.
     */
    private Integer [] keys;
    /**
     * Detached children, handed back to the adapter as convertView so getView can reuse them.
     */
    private Queue<View> mRemovedViewQueue = new LinkedList<View>();
    /**
     * Attached children are items mTopViewIndex+1 through mBottomViewIndex-1; the starting values
     * -1 and 0 mean none are attached.
     */
    private int mTopViewIndex;
    private int mBottomViewIndex;
    private boolean mDataChanged = false;
    
    // vertical spacing between items
    private int iVerticalSpacing;

    // horizontal spacing between items
    private int iHorizontalSpacing;
    
    // padding between board and left device border.
    private int iPaddingL;
    
    // padding between board and top device border.
    private int iPaddingT;
    
    // padding between board and right device border.
    private int iPaddingR;
    
    // padding between board and bottom device border.
    private int iPaddingB;
    
    // total height of the grid view.
    private int iTotalHeight;

    // number of columns
    private int iNumColumns = 3;

    // width of a column
    private int iColumnWidth;

    /**
     * Screen Y of the grandparent's top, set in onMeasure; an item whose on-screen bottom lies
     * above it counts as off screen.
     */
    private int iTopParentY=0;

    private int iBottomParentY;

    public PFGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        initView();
        setGeneralPadding(context.getResources().getDimensionPixelSize(R.dimen.padding_board));
    }
    

    /**
     * Read by the next onMeasure and slot rebuild; nothing here requests a new layout.
     */
    public void setNumberColumns(int number) {
        iNumColumns = number;
    }

    private synchronized void initView() {
        mPositionViews = new TreeMap<Integer,PFGridView.ViewGrid>();
        mBottomViewIndex = 0;
        mTopViewIndex = -1;
    }
    
    
    @Override
    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public View getSelectedView() {
    		return null;
    }

    @Override
    public void setAdapter(BaseAdapter adapter) {
        // Drops the observer from the old adapter so its changes stop reaching this view; the new
        // adapter must be non-null because the observer is registered on it directly.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mDataObserver);
        reset();
    }
    
    /**
     * Rebuilds slots at once rather than at the next layout, using whatever column width the last
     * measure set.
     */
    private synchronized void reset() {
        initView();
        removeAllViewsInLayout();
        generateMatrixPositions();
        requestLayout();
    }

    @Override
    public void setSelection(int position) {
    }
    
    /**
     * Recycles and fills children for the current screen position without waiting for a layout
     * pass.
     */
    public void request() {
        int []loc=new int[2];
        this.getLocationOnScreen(loc);
        removeNonVisibleItems(loc[1]);
        fillList(loc[1]);
    }
    
    /**
     * Computes the position of every adapter item using a grid matrix
     */
    private void generateMatrixPositions() {
    	mPositionViews.clear();
    	int []columns_t=new int[iNumColumns];
        for (int i=0;i< mAdapter.getCount();i++) {
        	int column = findLowerColumn(columns_t);
        	// With padding 20 (spacing 10) and column width 314, column 2 starts at 20 + 314*2 +
        	// 10*2 = 668.
        	int left = iPaddingL +iColumnWidth*column+iHorizontalSpacing*column;
        	
        	Item item=(Item)mAdapter.getItem(i);
        	int width=item.width;
            int height=item.height;
            // A 400x200 item in a 314 px column gets (int)(314*0.5) = 157. A zero width makes the
            // factor infinite or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
            float fFactor=(float)height/(float)width;
        	
        	int addUnique=0;
        	// Items starting at the same Y in different columns would share a map key, so the key
        	// is bumped by 1 until free; the stored rectangle keeps the real top.
        	addUnique=columns_t[column]+iPaddingT;
        	while (mPositionViews.containsKey(addUnique)) addUnique++;
        	mPositionViews.put(addUnique,
        			    new ViewGrid(
        			    	left,
        			    	iPaddingT+columns_t[column],
        			    	left+iColumnWidth,
        			    	iPaddingT+columns_t[column]+(int)(iColumnWidth*fFactor)
        			    	)
        					);
        	
    		// The column grows by the slot height plus vertical spacing, so the next item in it
    		// starts below a gap.
    		columns_t[column]=columns_t[column]+(int)(iColumnWidth*fFactor)+iVerticalSpacing;
        }
        
        // To get the keys in a fast and easy way instead of iterate or get the keyset
        keys=mPositionViews.keySet().toArray(new Integer[mPositionViews.size()]);
    }

	// add and measure child
    private void addAndMeasureChild(final View child, int viewPos,  ViewGrid vg ) {
        // Keeps params the view already carries; the exact measure specs below set the size either
        // way.
        LayoutParams params = child.getLayoutParams();
        if(params == null) {
            params = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
        }

        // Position -1 appends and 0 prepends, keeping child order equal to item order so the first
        // and last child match the ends of the attached run.
        addViewInLayout(child, viewPos, params, true);
        child.measure(
                MeasureSpec.makeMeasureSpec(vg.right - vg.left, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(vg.bottom - vg.top, MeasureSpec.EXACTLY));
    }
    
    
    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right,int bottom) {
    	super.onLayout(changed, left, top, right, bottom);
    	
        if (mAdapter == null) {
            return;
        }
        
        // Clearing the slots here makes the size check below rebuild them with the current column
        // width.
        if (mDataChanged) {
            // clean up the view filled
            removeAllViewsInLayout();
            initView();
            mDataChanged = false;
        }
        
        if (mPositionViews.size() == 0) {
            generateMatrixPositions();
        }
        
        
        // loc[1] is this view's screen Y, which moves as an enclosing scroller moves; it is the dy
        // compared against the grandparent's limits.
        int []loc=new int[2];
        this.getLocationOnScreen(loc);
        this.removeNonVisibleItems(loc[1]);
        fillList(loc[1]);
    }

    
    private void fillList(final int dy) {
        int edge = 0;
        View child = getChildAt(getChildCount() - 1);
        if (child != null) {
            edge = mPositionViews.get(keys[getChildCount()-1]).bottom;
        }
        fillListBottom(edge, dy);

        edge = 0;
        child = getChildAt(0);
        if (child != null) {
            edge = child.getTop();
        }
        fillListTop(edge, dy);

    }

	private void fillListBottom(int bottomEdge, final int dy) {
        // Adds items while the slot top, less OFFSET, is at most the grandparent height minus dy.
        // Example: parent height 1200 and dy -500 give 200 <= ... 1700, so tops up to 1900 are
        // attached.
        while (mBottomViewIndex < mPositionViews.size() && (mPositionViews.get(keys[mBottomViewIndex]).top-OFFSET) <= (this.iBottomParentY - dy + this.iTopParentY) ) {
            View child = mAdapter.getView(mBottomViewIndex, mRemovedViewQueue.poll(), this);
            child.setId(mBottomViewIndex);
            ViewGrid vg=mPositionViews.get(keys[mBottomViewIndex]);
            addAndMeasureChild(child,-1,vg);
            child.layout(vg.left, vg.top, vg.right, vg.bottom);
            mBottomViewIndex++;
        }
    }

    private void fillListTop(int topEdge, final int dy) {
        // Adds items above the run while the slot bottom, shifted by dy into screen coordinates,
        // is not above the grandparent's top.
        while (mTopViewIndex >= 0 && mPositionViews.get(keys[mTopViewIndex]).bottom + dy >= iTopParentY ) {
            View child = mAdapter.getView(mTopViewIndex, mRemovedViewQueue.poll(), this);
            ViewGrid vg=mPositionViews.get(keys[mTopViewIndex]);
            addAndMeasureChild(child,0,vg);
            child.layout(vg.left, vg.top, vg.right, vg.bottom);
            mTopViewIndex--;
        }
    }
    
    private void removeNonVisibleItems(final int dy) {
        View child = getChildAt(0);
        // The first child is item mTopViewIndex+1; once its on-screen bottom is above the
        // grandparent's top, its pending image load is cancelled and the view is queued for reuse.
        while (child != null && ((mPositionViews.get(keys[mTopViewIndex+1]).bottom ) + dy ) < iTopParentY) {
        	ImageWorker.cancelWork((ImageView)child.findViewById(R.id.item_board_cell_body_imageview));
            
            mRemovedViewQueue.offer(child);
        	removeViewInLayout(child);
            // Stops the index from moving past the last item.
            if (mTopViewIndex != mPositionViews.size()-1)
            	mTopViewIndex++;
            child = getChildAt(0);
      }

      child = getChildAt(getChildCount() -1);
      // The last child is item mBottomViewIndex-1; it is removed once its top, less OFFSET, lies
      // beyond the bottom limit that fillListBottom uses.
      while (child != null && (mPositionViews.get(keys[mBottomViewIndex-1]).top-OFFSET) > (this.iBottomParentY - dy + this.iTopParentY)) {
      	ImageWorker.cancelWork((ImageView)child.findViewById(R.id.item_board_cell_body_imageview));
      	
      	mRemovedViewQueue.offer(child);
      	removeViewInLayout(child);
        if (mBottomViewIndex != 0)
        	mBottomViewIndex--;
        child = getChildAt(getChildCount() -1);
      }

    }
     
    /**
     * Find the lower column and return its index
     */
    private int findLowerColumn(int []columns){
    	// Ties go to the lowest index, since only a strictly smaller value replaces the minimum;
    	// for [30, 10, 10] this returns 1.
    	int minValue=columns[0];
    	int column=0;
    	for (int i=1;i<columns.length;i++){
    		if (columns[i]<minValue) {
    				minValue=columns[i];
    				column=i;
    		}
    	}
    	return column;
    }
    
    /**
     * Find the higher column and return its index
     */
    private int findHigherColumn(int []columns){
    	// Ties keep the first maximum; here it only picks which column height becomes the total.
    	int maxValue=columns[0];
    	int column=0;
    	for (int i=1;i<columns.length;i++){
    		if (columns[i]>maxValue) {
    				maxValue=columns[i];
    				column=i;
    		}
    	}
    	return column;
    }
    
    /**
     * Padding configuration
     * @param padding
     * 			Padding used for all four sides; spacing between items is half of it
     */
    private void setGeneralPadding(int padding){
    	iPaddingL=padding;
    	iPaddingT=padding;
    	iPaddingR=padding;
    	iPaddingB=padding;
    	// Spacing is integer half of padding, so padding 25 gives 12.
    	iHorizontalSpacing=padding/2;
    	iVerticalSpacing=padding/2;
    }
    
	@SuppressLint("DrawAllocation")
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int iWidth = MeasureSpec.getSize(widthMeasureSpec);
        iWidth =  iWidth - iPaddingL -iPaddingR;
        iWidth = iWidth < 0 ? 0 : iWidth;
        int iOldColumnWidth = iColumnWidth;
        // Subtracts each column's share of the gaps: width 1000 with padding 20 leaves 960, and
        // 960/3 - 10*2/3 = 320 - 6 = 314 in integer arithmetic.
        iColumnWidth = iWidth / iNumColumns -  iHorizontalSpacing *(iNumColumns-1) / iNumColumns ;
        // Positions made with another width (none before the first measure) are rebuilt at the
        // next layout.
        if (iColumnWidth != iOldColumnWidth) mDataChanged = true;

		// Replays the placement of generateMatrixPositions to find the height without storing
		// slots.
		int []columns_t=new int[iNumColumns];
    	if (mAdapter!=null){
    		for (int i=0;i< mAdapter.getCount();i++) {
    			int column=findLowerColumn(columns_t);
    		
    			Item item=(Item)mAdapter.getItem(i);
    		
    			int width=item.width;
    			int height=item.height;

    			float fFactor=(float)height/(float)width;
    			columns_t[column]=columns_t[column]+(int)(iColumnWidth*fFactor)+iVerticalSpacing;
    		}
    	}
    	  
    	iTotalHeight=columns_t[findHigherColumn(columns_t)];
    	// The measured height is the tallest column plus twice iPaddingB.
    	iTotalHeight=iTotalHeight+iPaddingB*2;
    	setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), iTotalHeight);
    	
        int []loc=new int[2];
        // Requires a grandparent that is a View, or the cast fails; its screen position and height
        // define the visible window used during layout.
        View parent=(View)getParent().getParent();
        parent.getLocationOnScreen(loc);
        iTopParentY=loc[1];
        // Stored as height minus screen Y, so adding iTopParentY back in the fill checks yields
        // the grandparent's height.
        iBottomParentY=parent.getHeight()-loc[1];
    }

    
    // observer
    private DataSetObserver mDataObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            // Locks the same monitor as the synchronized methods, so the flag cannot change in the
            // middle of onLayout.
            synchronized(PFGridView.this) {
                mDataChanged = true;
            }
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
                // Invalidation discards slots and children immediately instead of deferring to
                // onLayout.
                reset();

            invalidate();
            requestLayout();
        }
    };
}
