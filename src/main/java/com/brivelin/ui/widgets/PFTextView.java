/*
 * TextView that turns on subpixel text positioning and, when inflated from XML, applies the
 * typeface named by a custom ttf attribute. Each constructor calls setup after the superclass
 * constructor, and fonts are fetched by name from Fonts.
 */
package com.brivelin.ui.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brivelin.utils.Fonts;

public class PFTextView extends TextView {
	
	public PFTextView(Context context) {
		super(context);
		setup(context,null,0);
	}

	public PFTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context,attrs,0);
	}

	public PFTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context,attrs,defStyle);
	}

	private void setup(Context context, AttributeSet attrs, int defStyle) {
		setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		
		if (attrs!=null) {
			// Looks the attribute up in the app's own resource namespace; when it is absent the
			// inherited typeface stays.
			String sTTFName=attrs.getAttributeValue("http://schemas.android.com/apk/res/com.brivelin", "ttf");
			if (sTTFName!=null){
				setTypeface(Fonts.getInstance(context).getFont(sTTFName));
			}
		}
	}
	
	@Override
	public void setTypeface(Typeface tf) {
		super.setTypeface(tf);
	}
	
}
