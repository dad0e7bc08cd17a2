/*
 * Shows the board of one album. The album id and name are read from intent extras, and the name is
 * shown centred in a custom action bar with a back icon. A BoardFragment for that id fills the
 * content frame, and the board menu is inflated into the action bar.
 */
package com.brivelin.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.brivelin.R;
import com.brivelin.ui.widgets.PFTextView;

public class AlbumsBoardActivity extends BaseActivity {
	
	/**
	 * Stays -1 when the intent has no such extra, and is passed to BoardFragment as it is.
	 */
	private long lExtraCurrentAlbumID = -1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        lExtraCurrentAlbumID = getIntent().getLongExtra("extra_external_id", -1);
        String sExtraCurrentAlbumName = getIntent().getStringExtra("extra_name");
        
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setIcon(R.drawable.actionbar_back_selector);
        getSupportActionBar().setCustomView(R.layout.actionbar_title_center);
        
        PFTextView titleCustom = (PFTextView) getSupportActionBar().getCustomView().findViewById(R.id.action_title_text);
        titleCustom.setText(sExtraCurrentAlbumName);
        
        // Set the content view
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Replace swaps out any fragment already in the frame, and the tag is the string of the
        // timeline menu entry.
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, BoardFragment.newInstance(lExtraCurrentAlbumID), getString(R.string.menu_timeline))
                .commit();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu_board, menu);
	    return super.onCreateOptionsMenu(menu);
	}

}
