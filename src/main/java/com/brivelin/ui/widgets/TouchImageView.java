/*
 * Displays an image fitted to the view and lets the user zoom and pan it with one Matrix. fitImage
 * resets the matrix to fit-and-centre at zoom 1 whenever the drawable or the view size changes.
 * Pinch and drag then change the matrix on top of that. After each change, keepInView corrects the
 * matrix so the image edges stay inside the view. fZoom is the zoom relative to the fitted size,
 * from 1 up to fMaxZoom. Touches are also checked for movement so a still tap stays a click.
 */
package com.brivelin.ui.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * ImageView that fits its image to the view and lets the user pinch it up to the maximum zoom and
 * drag it around while zoomed. A tap without movement still counts as a click.
 */
public class TouchImageView extends ImageView {
	private final Matrix mMatrix = new Matrix();
	private ScaleGestureDetector mScaleDetector;
	/**
	 * The upper limit on fZoom. Pinches stop there and also at 1, the fitted size.
	 */
	private float fMaxZoom = 3f;
	/**
	 * Zoom relative to the fitted scale; fitImage puts it back to 1.
	 */
	private float fZoom = 1f;
	private final PointF mLast = new PointF();
	/**
	 * True once the current gesture has moved beyond the touch slop or used a second finger; a tap
	 * that ends false is a click.
	 */
	private boolean bMoved;
	private int iTouchSlop;
	
	public TouchImageView(Context context) {
		super(context);
		setup(context);
	}
	
	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}
	
	private void setup(Context context) {
		// ImageView applies setImageMatrix only in MATRIX scale type.
		setScaleType(ScaleType.MATRIX);
		iTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The zoom is clamped first and only the ratio is applied. Example: fZoom 2,
				// gesture factor 2 and maximum 3 give zoom 3 and a matrix scale of 1.5.
				float zoom = Math.max(1f, Math.min(fZoom * detector.getScaleFactor(), fMaxZoom));
				float factor = zoom / fZoom;
				fZoom = zoom;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInView();
				return true;
			}
		});
	}
	
	public void setMaxZoom(float max) {
		fMaxZoom = max;
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector receives every event first, so it sees pointer changes even in the cases
		// below that return early.
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLast.set(event.getX(), event.getY());
				bMoved = false;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger marks the gesture as moved, so a pinch never ends in a click.
				bMoved = true;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = event.getX() - mLast.x;
				float dy = event.getY() - mLast.y;
				// Until the slop is crossed, small jitter neither pans the image nor cancels the
				// click.
				if (!bMoved && Math.abs(dx) < iTouchSlop && Math.abs(dy) < iTouchSlop)
					break;
				bMoved = true;
				// Panning only applies while zoomed and not during a pinch. It follows the first
				// pointer, because getX() reads pointer index 0.
				if (!mScaleDetector.isInProgress() && fZoom > 1f) {
					mMatrix.postTranslate(dx, dy);
					keepInView();
				}
				mLast.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_UP:
				if (!bMoved)
					performClick();
				break;
		}
		// While zoomed the drag moves the image, so a parent pager must not take it for a swipe.
		if (getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(fZoom > 1f);
		// Taking every event keeps the gesture coming through ACTION_UP.
		return true;
	}
	
	/**
	 * Scales the image to fit inside the view and centres it, back at zoom 1.
	 */
	private void fitImage() {
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0 || getHeight() == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
			return;
		// Example: a 1080x1920 view and a 2000x1000 image give scale min(0.54, 1.92) = 0.54. The
		// image becomes 1080x540 and moves down by (1920-540)/2 = 690.
		float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate((getWidth() - scale * drawable.getIntrinsicWidth()) / 2f, (getHeight() - scale * drawable.getIntrinsicHeight()) / 2f);
		fZoom = 1f;
		setImageMatrix(mMatrix);
	}
	
	/**
	 * Centres the image along a side where it is smaller than the view, and otherwise keeps its
	 * edges from coming inside the view.
	 */
	private void keepInView() {
		Drawable drawable = getDrawable();
		if (drawable == null)
			return;
		// The drawable's bounds are mapped through the matrix to get its current on-screen
		// rectangle.
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		mMatrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
		setImageMatrix(mMatrix);
	}
	
	/**
	 * Returns the shift along one axis. Example with size 1000: span 0..800 shifts by 100, which
	 * centres it; span 50..1550 shifts by -50; span -200..1300 shifts by 0.
	 */
	private static float offset(float start, float end, int size) {
		if (end - start <= size)
			return (size - (end - start)) / 2f - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
	
}
