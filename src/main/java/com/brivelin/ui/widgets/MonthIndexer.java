/*
 * Maps list positions to month sections by running one query synchronously in the constructor. The
 * query selects rows where item_deleted is 0, sorted newest first. Column 0 of each row goes into
 * totals and column 1 into sections, and the cursor is then closed. If the cursor is null, both
 * arrays stay null.
 */
package com.brivelin.ui.widgets;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.widget.SectionIndexer;

public class MonthIndexer implements SectionIndexer
{
	private Integer[] sections = null;
	private Integer[] totals = null;

	public MonthIndexer(Context context, Uri uri)
	{
		CursorLoader cursorLoader = new CursorLoader(context, uri, null, "item_deleted= 0", null, "item_created DESC");

		// loadInBackground runs on the calling thread, so the query blocks the constructor.
		Cursor mDataCursor = cursorLoader.loadInBackground();
		if (mDataCursor != null)
		{
			sections = new Integer[mDataCursor.getCount()];
			totals = new Integer[mDataCursor.getCount()];
			mDataCursor.moveToFirst();
			for (int idx = 0; idx < mDataCursor.getCount(); idx++)
			{
				totals[idx] = mDataCursor.getInt(0);
				sections[idx] = mDataCursor.getInt(1);
				mDataCursor.moveToNext();
			}
			mDataCursor.close();
		}
	}

	public Object[] getSections()
	{
		return sections;
	}

	public Object[] getTotals()
	{
		return totals;
	}

	public int getPositionForSection(int section)
	{
		// Sections of 0 or below map to position 0; otherwise the first matching index is
		// returned, or -1 if none matches.
		if (section > 0)
		{
			for (int idx = 0; idx < sections.length; idx++)
			{
				if (section == sections[idx]) return idx;
			}
			return -1;
		}
		else return 0;
	}
	
	public int getCount()
	{
		return (sections == null) ? 0 : sections.length;
	}

	public int getSectionForPosition(int position)
	{
		return (sections != null && position < sections.length) ? sections[position] : 0;
	}

	public int getSectionForYear(int year)
	{
		if (sections != null)
		{
			for (int idx = 0; idx < sections.length; idx++)
			{
				int yearMonth = sections[idx];
				// Dividing by 100 drops the last two digits, so 201403 matches year 2014; with no
				// match, index 0 is returned.
				if (yearMonth / 100 == year) return idx;
			}
			return 0;
		}
		return 0;
	}
	

}
