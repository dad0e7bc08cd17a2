/*
 * Shows one board page per source that has at least one non-deleted item, and switches between
 * them from an action-bar spinner instead of by swiping. onCreate queries each source's items on
 * the calling thread and fills two parallel lists: aSources feeds the pager, and aNavSources feeds
 * the spinner. The spinner list has one extra leading entry that closes the activity, so spinner
 * position p maps to pager page p - 1. The source named by the intent extra is selected last, once
 * the pager has its adapter, because the selection listener moves the pager.
 */
package com.brivelin.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.CursorLoader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.brivelin.R;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Source;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.ui.widgets.CustomViewPager;
import com.brivelin.ui.widgets.PFTextView;
import com.brivelin.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SourcesBoardActivity extends BaseActivity {

    private CustomViewPager mPager;
    private SourcesFragmentAdapter aSourcesFragmentAdapter;

    /**
     * Stays -1 when the intent carries no "extra_external_id". The loop compares each source id
     * against it to find the initial spinner position.
     */
    private long lExtraCurrentSourceID = -1;// default to no source selected

    /**
     * Pager pages in display order. The source at index i here appears at spinner index i + 1.
     */
    private List<Source> aSources = new ArrayList<Source>();
    /**
     * Spinner labels. Index 0 is the all-sources entry, followed by one capitalized name per entry
     * of aSources, in the same order.
     */
    private ArrayList<CharSequence> aNavSources = new ArrayList<CharSequence>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.pager_sources);

        lExtraCurrentSourceID = getIntent().getLongExtra("extra_external_id", -1);

        /**
         * Customized actionBar
         */
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);

        getSupportActionBar().setIcon(R.drawable.actionbar_back_selector);

        List<Source> aOriginalSources = BriveLinCentral.getInstance().getData().sources;
        int iCount = 0;
        int iKept = 0;
        int iCurrentPosition = 0;
        aNavSources.clear();

        // Only the number of rows returned matters below. None of these columns is read.
        String[] projection = new String[]{
                "items._id", "item_state_upload", "item_local_id", "item_created", "item_id"
        };

        aNavSources.add(getString(R.string.sources_all_sources));

        // Only sources that have at least one non-deleted item are listed
        for (iCount = 0; iCount < aOriginalSources.size(); iCount++) {
            // One query per source, run synchronously through loadInBackground. It selects that
            // source's non-deleted items, newest first.
            CursorLoader cursorLoader = new CursorLoader(this,
                    BriveLinContract.Sources.buildSourceUri(String.valueOf(aOriginalSources.get(iCount).id)), projection,
                    "item_deleted=0", null,
                    "item_created DESC");
            Cursor c = cursorLoader.loadInBackground();

            // A null cursor or an empty result skips the source, so it gets neither a page nor a
            // spinner entry. Both branches close a non-null cursor.
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();

                // Check whether the current source selected
                if (aOriginalSources.get(iCount).id == lExtraCurrentSourceID) {
                    // Stored in spinner numbering, so the third kept source (iKept 2) becomes 3.
                    // It stays 0 when no listed source matches the extra.
                    iCurrentPosition = iKept + 1; // plus sources_all
                }
                // The source and its label are added together so the two lists keep matching
                // indices.
                aSources.add(aOriginalSources.get(iCount));

                aNavSources.add(Utils.capitalize(aOriginalSources.get(iCount).name));

                iKept++;
                c.close();
            } else if (c != null) {
                c.close();
            }
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        View mMenuCustomNav = inflater.inflate(R.layout.actionbar_board_fake, null);

        // The header layout renders the closed spinner. The dropdown layout set on the next line
        // is used for the open list.
        ArrayAdapter<CharSequence> list = new NavAdapter(this, R.layout.spinner_dropdown_item_header, aNavSources);
        list.setDropDownViewResource(R.layout.spinner_dropdown_item);
        IcsSpinner spinner = (IcsSpinner) mMenuCustomNav.findViewById(R.id.spinner);
        spinner.setAdapter(list);

        getSupportActionBar().setCustomView(mMenuCustomNav);
        aSourcesFragmentAdapter = new SourcesFragmentAdapter(getSupportFragmentManager());

        spinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {

                //0 is for back button
                if (position == 0)  {
                    finish();
                    overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                } else {
                    // For example, spinner position 3 shows page 2, which is aSources.get(2).
                    mPager.setCurrentItem(position - 1, false);
                }
            }

            @Override
            public void onNothingSelected(IcsAdapterView<?> parent) {

            }
        });

        mPager = (CustomViewPager) findViewById(R.id.pager);
        mPager.setPagingEnabled(false); // disable swiping between pages
        // Setting the limit to the page count keeps every board fragment alive once it has been
        // created.
        mPager.setOffscreenPageLimit(aSources.size());
        aSourcesFragmentAdapter = new SourcesFragmentAdapter(getSupportFragmentManager());
        mPager.setAdapter(aSourcesFragmentAdapter);

        // Set current
        spinner.setSelection(iCurrentPosition);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_board, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Reads aSources directly, so the page count and page contents follow that list.
     */
    private class SourcesFragmentAdapter extends FragmentStatePagerAdapter {

        public SourcesFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {

            return aSources.size();
        }

        @Override
        public Fragment getItem(int position) {

            // Each page is a new BoardFragment built from the id of the source at that index.
            return BoardFragment.newInstance(aSources.get(position).id);
        }
    }

    /**
     * The list is not passed to super. Instead, getCount and getItem read mObjects, which is the
     * activity's aNavSources list itself.
     */
    public class NavAdapter extends ArrayAdapter<CharSequence> {

        private LayoutInflater mInflater;
        private ArrayList<CharSequence> mObjects;
        private int value = 10;
        public NavAdapter(Context context, int textViewResourceId, ArrayList<CharSequence> objects) {

            super(context, textViewResourceId);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mObjects = objects;
            // Replaces the default of 10 with the dimension resource in pixels. The float value is
            // truncated by the int cast.
            value = (int)context.getResources().getDimension(R.dimen.padding_topboard);
        }

        @Override
        public int getCount() {

            return mObjects.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public CharSequence getItem(int position) {
            return mObjects.get(position);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            CharSequence siteLink = mObjects.get(position);
            // A new view is inflated on every call and convertView is not reused. The same padding
            // is applied to all four sides.
            PFTextView site = (PFTextView) mInflater.inflate(R.layout.spinner_dropdown_item, null);
            site.setText(siteLink);
            site.setPadding(value, value, value, value);
            return site;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Builds the closed-spinner view and puts the label into the layout's text1 view.
            View view = mInflater.inflate(R.layout.spinner_dropdown_item_header, null);

            CharSequence i = mObjects.get(position);
            PFTextView tt = (PFTextView) view.findViewById(android.R.id.text1);
            tt.setText(i);

            return view;
        }
    }



}
