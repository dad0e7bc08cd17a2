package com.brivelin.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads bitmaps into ImageViews on background threads. A bitmap already in the memory cache is set
 * at once; otherwise the loading image shows until processBitmap has produced it. A view that is
 * given new data, or reused by a list, drops its earlier load.
 */
public abstract class ImageWorker {
	private static final int FADE_IN_TIME = 200;
	
	/**
	 * The load each view is waiting for. Only touched on the UI thread.
	 */
	private static final Map<ImageView, BitmapWorkerTask> sTasks = new WeakHashMap<ImageView, BitmapWorkerTask>();
	
	protected Context mContext;
	protected Resources mResources;
	private ImageCache mImageCache;
	private int iLoadingImage;
	private boolean bFadeInBitmap = true;
	private boolean bExitTasksEarly = false;
	private boolean bPauseWork = false;
	private final Object mPauseWorkLock = new Object();
	
	protected ImageWorker(Context context) {
		mContext = context.getApplicationContext();
		mResources = context.getResources();
	}
	
	/**
	 * Shows the bitmap for data (a URL String or a Uri) in the view. The memory cache key is
	 * String.valueOf(data), the key getImageCache takes.
	 */
	public void loadImage(Object data, ImageView imageView) {
		if (data == null || imageView == null)
			return;
		
		Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(String.valueOf(data)) : null;
		if (bitmap != null) {
			cancelWork(imageView);
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialWork(data, imageView)) {
			BitmapWorkerTask task = new BitmapWorkerTask(data, imageView);
			sTasks.put(imageView, task);
			if (iLoadingImage != 0)
				imageView.setImageResource(iLoadingImage);
			else
				imageView.setImageDrawable(null);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	public void setLoadingImage(int resId) {
		iLoadingImage = resId;
	}
	
	/**
	 * Every worker gets its own cache from the params. The fragment manager is taken for the
	 * callers' sake; the cache is not kept across configuration changes.
	 */
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = new ImageCache(cacheParams);
	}
	
	protected ImageCache getCache() {
		return mImageCache;
	}
	
	/**
	 * The bitmap the memory cache holds under key, or null.
	 */
	public Bitmap getImageCache(String key) {
		return mImageCache != null ? mImageCache.getBitmapFromMemCache(key) : null;
	}
	
	public void setImageFadeIn(boolean fadeIn) {
		bFadeInBitmap = fadeIn;
	}
	
	/**
	 * While set, loads that have not started yet are skipped and finished ones set no bitmap.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		bExitTasksEarly = exitTasksEarly;
		setPauseWork(false);
	}
	
	/**
	 * Holds loads that have not started yet (e.g. during a fling) until set back to false.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			bPauseWork = pauseWork;
			if (!bPauseWork)
				mPauseWorkLock.notifyAll();
		}
	}
	
	/**
	 * Each file goes to the disk cache as soon as it is downloaded, so nothing is left to write.
	 */
	public void flushCache() {
	}
	
	/**
	 * Frees the bitmaps held in memory; later loads still work, but nothing is cached for them.
	 */
	public void closeCache() {
		if (mImageCache != null) {
			mImageCache.clearMemCache();
			mImageCache = null;
		}
	}
	
	/**
	 * Cancels the load the view is waiting for, if any. A null view is ignored.
	 */
	public static void cancelWork(ImageView imageView) {
		if (imageView == null)
			return;
		BitmapWorkerTask task = sTasks.remove(imageView);
		if (task != null)
			task.cancel(true);
	}
	
	/**
	 * Returns false when the view already waits for this same data, so it is not loaded twice.
	 */
	private static boolean cancelPotentialWork(Object data, ImageView imageView) {
		BitmapWorkerTask task = sTasks.get(imageView);
		if (task != null) {
			if (data.equals(task.mData))
				return false;
			cancelWork(imageView);
		}
		return true;
	}
	
	/**
	 * Produces the bitmap for data, on a background thread; null when it can't be had.
	 */
	protected abstract Bitmap processBitmap(Object data);
	
	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		private final Object mData;
		private final WeakReference<ImageView> mImageViewReference;
		
		BitmapWorkerTask(Object data, ImageView imageView) {
			mData = data;
			mImageViewReference = new WeakReference<ImageView>(imageView);
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			synchronized (mPauseWorkLock) {
				while (bPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
			}
			if (isCancelled() || bExitTasksEarly)
				return null;
			
			Bitmap bitmap = processBitmap(mData);
			ImageCache cache = mImageCache;
			if (bitmap != null && cache != null)
				cache.addBitmapToCache(String.valueOf(mData), bitmap);
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = mImageViewReference.get();
			if (imageView == null || sTasks.get(imageView) != this)
				return;
			sTasks.remove(imageView);
			if (bitmap != null && !bExitTasksEarly)
				setImageBitmap(imageView, bitmap);
		}
	}
	
	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (bFadeInBitmap) {
			TransitionDrawable drawable = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(mResources, bitmap) });
			imageView.setImageDrawable(drawable);
			drawable.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}
	
}
