/*
 * A Button that always turns on subpixel text and, when its XML sets a ttf attribute in the app
 * namespace, takes its typeface from Fonts by that name.
 */
package com.brivelin.ui.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.brivelin.utils.Fonts;

/**
 * An extension of Button whose font can be set through the "ttf" XML
 * attribute.
 */
public class PFButton extends Button
{
	public PFButton(Context context)
	{
		super(context);
		this.setup(context, null, 0);
	}

	public PFButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setup(context, attrs, 0);
	}

	public PFButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.setup(context, attrs, defStyle);
	}

	private void setup(Context context, AttributeSet attrs, int defStyle)
	{
		int flags = getPaintFlags();
		// Added to the existing flags so flags set earlier are kept.
		flags |= Paint.SUBPIXEL_TEXT_FLAG;
		setPaintFlags(flags);

		if (attrs != null)
		{
			// Read as a raw string from the app's resource namespace rather than through styleable
			// attributes, so it is only seen when the view is inflated from XML.
			String sTTFName = attrs.getAttributeValue("http://schemas.android.com/apk/res/com.brivelin", "ttf");
			if (sTTFName != null)
			{
				setTypeface(Fonts.getInstance(context).getFont(sTTFName));
			}
		}
	}
	
	@Override
	public void setTypeface(Typeface tf)
	{
		super.setTypeface(tf);
	}
	

}
