package com.brivelin.ui.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Abstract extensions of the {@link BaseAdapter} class that provides management of
 * the pinned header view.
 */
public abstract class HeaderAdapter extends BaseAdapter implements
    SectionIndexer, AbsListView.OnScrollListener {

  /**
   * Wrapper implementation for {@link SectionIndexer#getSections() }
   */
	@Override
  public abstract Object[] getSections();

  /**
   * Given the section number, retrieves the index of the first item that
   * appears in the given section in the Adapter's data set.
   * @param section index of the section.
   */
	@Override
  public abstract int getPositionForSection(int section);

  /**
   * Given the position of the first elemet that is visible in the list, returns
   * the section that should appear in the pinned header.
   * @param position index of the first visible item in the list.
   * @return index of the section that should appear at the top.
   */
	@Override
  public abstract int getSectionForPosition(int position);

  /**
   * Retrieves the header view from which the adapter items will inherit their columns width
   * @param position index of the first visible item in the list.
   * @param convertView header View
   * @param parent parent View
   * @return header view
   */
  public abstract View getHeaderView(int position, View convertView, ViewGroup parent);

  /**
   * displaySectionHeader is true when position equals the position getPositionForSection returns
   * for its section.
   */
  protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

  public abstract void notifyChildScrollChanged(int state);

  /**
   * These are the possible return values of getPinnedHeaderState.
   */
  public static final int PINNED_HEADER_GONE = 0;
  public static final int PINNED_HEADER_VISIBLE = 1;
  public static final int PINNED_HEADER_PUSHED_UP = 2;

  /**
   * Returns GONE for a negative position or an empty adapter. It returns PUSHED_UP when the row
   * after position begins its section. For example, if row 5's section starts at 5, position 4 is
   * PUSHED_UP.
   */
  public int getPinnedHeaderState(int position) {
    if (position < 0 || getCount() == 0) {
      return PINNED_HEADER_GONE;
    }

    int section = getSectionForPosition(position + 1);

    int nextSectionPosition = getPositionForSection(section);
    // -1 means no start position is known, so the header stays visible.
    if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
      return PINNED_HEADER_PUSHED_UP;
    }

    return PINNED_HEADER_VISIBLE;
  }

  public abstract void configurePinnedHeader(View header, int position, int alpha);

  /**
   * This is final, so the section header binding cannot be skipped. Subclasses supply rows only
   * through getHeaderView.
   */
  @Override
  public final View getView(int position, View view, ViewGroup parent) {
    // see if a there is an existing view that can be re-used.
    View rowView = getHeaderView(position, view, parent);

    final int section = getSectionForPosition(position);
    boolean firstInSection = getPositionForSection(section) == position;

    bindSectionHeader(rowView, position, firstInSection);

    return rowView;
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // Only a HeaderListView repositions the pinned header. Other lists ignore scrolling here.
    if (view instanceof HeaderListView) {
    	((HeaderListView) view).configureHeaderView(firstVisibleItem);
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    this.notifyChildScrollChanged(scrollState);
  }

}
