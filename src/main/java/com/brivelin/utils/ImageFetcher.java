package com.brivelin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.brivelin.base.BriveLinCentral;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * ImageWorker for the two kinds of data the screens pass: an http(s) URL String of the API server,
 * fetched with the signed-in user's token and kept in the disk cache, or a content/file Uri (or a
 * local path), read through the ContentResolver. Bitmaps are decoded scaled down to about the
 * image size.
 */
public class ImageFetcher extends ImageWorker {
	private int iImageWidth;
	private int iImageHeight;
	
	public ImageFetcher(Context context, int imageSize) {
		super(context);
		setImageSize(imageSize);
	}
	
	public void setImageSize(int size) {
		iImageWidth = size;
		iImageHeight = size;
	}
	
	@Override
	protected Bitmap processBitmap(Object data) {
		String key = String.valueOf(data);
		byte[] bytes = null;
		try {
			if (data instanceof String && (key.startsWith("http://") || key.startsWith("https://"))) {
				ImageCache cache = getCache();
				bytes = cache != null ? cache.getFromDiskCache(key) : null;
				if (bytes == null) {
					bytes = download(key);
					if (bytes != null && cache != null)
						cache.addToDiskCache(key, bytes);
				}
			} else {
				Uri uri = data instanceof Uri ? (Uri) data : Uri.parse(key);
				if (uri.getScheme() == null)
					uri = Uri.fromFile(new File(key));
				InputStream in = mContext.getContentResolver().openInputStream(uri);
				if (in != null)
					bytes = ImageCache.readFully(in);
			}
		} catch (IOException e) {
			bytes = null;
		} catch (SecurityException e) {
			bytes = null;
		}
		return bytes != null ? decodeSampledBitmap(bytes, iImageWidth, iImageHeight) : null;
	}
	
	/**
	 * The response body, or null unless the server answers 200.
	 */
	private byte[] download(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			if (!BriveLinCentral.isEmptyToken())
				connection.setRequestProperty("Authorization", "Bearer " + BriveLinCentral.getInstance().getData().accessToken);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			return ImageCache.readFully(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}
	
	/**
	 * Decodes with the largest power-of-two sample size that still leaves both sides at least
	 * the requested size, e.g. 1200x900 for 150 decodes at 300x225.
	 */
	private static Bitmap decodeSampledBitmap(byte[] bytes, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		
		int sampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight)
				sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		try {
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
	
}
