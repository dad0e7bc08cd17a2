/*
 * An EditText that always adds subpixel text to its paint flags and, when inflated with a ttf
 * attribute in the app namespace, looks up a typeface of that name through Fonts.
 */
package com.brivelin.ui.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.brivelin.utils.Fonts;

/**
 * An extension of EditText whose font can be set through the "ttf" XML
 * attribute.
 */
public class PFEditText extends EditText
{
	public PFEditText(Context context)
	{
		super(context);
		this.setup(context, null, 0);
	}

	public PFEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setup(context, attrs, 0);
	}

	public PFEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.setup(context, attrs, defStyle);
	}

	private void setup(Context context, AttributeSet attrs, int defStyle)
	{
		int flags = getPaintFlags();
		// ORed into the current flags so any flags already set stay on.
		flags |= Paint.SUBPIXEL_TEXT_FLAG;
		setPaintFlags(flags);

		if (attrs != null)
		{
			// A null value means the attribute is absent and the default typeface is kept; views
			// built with the one-argument constructor never reach this lookup.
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
