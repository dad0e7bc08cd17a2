package com.brivelin.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces by asset path, as written in a layout's app:ttf attribute (e.g. "fonts/Roboto.ttf").
 * Each font is read from assets once and then shared.
 */
public class Fonts {
	private static Fonts sInstance;
	private final Context mContext;
	private final HashMap<String, Typeface> mFonts = new HashMap<String, Typeface>();
	
	private Fonts(Context context) {
		mContext = context.getApplicationContext();
	}
	
	public static synchronized Fonts getInstance(Context context) {
		if (sInstance == null)
			sInstance = new Fonts(context);
		return sInstance;
	}
	
	/**
	 * Falls back to Typeface.DEFAULT when the asset is missing or can't be read.
	 */
	public synchronized Typeface getFont(String name) {
		Typeface font = mFonts.get(name);
		if (font == null) {
			try {
				font = Typeface.createFromAsset(mContext.getAssets(), name);
			} catch (RuntimeException e) {
				font = Typeface.DEFAULT;
			}
			mFonts.put(name, font);
		}
		return font;
	}
	
}
