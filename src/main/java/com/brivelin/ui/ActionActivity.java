/*
 * Hosts the app's main navigation. The side menu frame and the content frame share one layout.
 * Menu rows replace the content fragment and hide the menu, and the action-bar home icon toggles
 * the menu. On first creation it also starts the download sync and, if enabled, auto upload.
 */
package com.brivelin.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.brivelin.R;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.service.AutoUploadService;
import com.brivelin.service.SyncStorageService;

/**
 * The main screen: MenuFragment as the side menu, which the home button shows and hides, and the
 * chosen screen in the content frame, the timeline first.
 */
public class ActionActivity extends BaseActivity {

	private View mMenuFrame;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_action);
		// Kept so that showContent and the home button can change the menu frame's visibility.
		mMenuFrame = findViewById(R.id.menu_frame);

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_action_menu);

		// After a restore, the fragment manager brings the fragments back by itself. Adding them
		// again would stack duplicates and restart the services.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.menu_frame, new MenuFragment())
					.replace(R.id.content_frame, BoardFragment.newInstance(-1), getString(R.string.menu_timeline))
					.commit();

			// A signed-in user's photos are kept in sync from here on: the server's items come
			// down, and the gallery is watched for new photos when upload is on.
			startService(new Intent(this, SyncStorageService.class).setAction(SyncStorageService.ACTION_DOWNLOAD));
			// Auto upload starts only when the photo-upload setting is on; the download sync
			// always starts.
			if (BriveLinCentral.isPhotoUploadEnabled())
				AutoUploadService.startFrom(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The menu rows belong to MenuFragment, whose view exists once the activity has started.
		bindMenuItem(R.id.menu_item_timeline);
		bindMenuItem(R.id.menu_item_albums);
		bindMenuItem(R.id.menu_item_sources);
		bindMenuItem(R.id.menu_item_storage);
		bindMenuItem(R.id.menu_item_settings);
	}

	/**
	 * Binding on every onStart just replaces the same listener on each row.
	 */
	private void bindMenuItem(final int id) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showContent(id);
			}
		});
	}

	/**
	 * The row's view id selects the screen.
	 */
	private void showContent(int id) {
		Fragment content;
		switch (id) {
			case R.id.menu_item_albums:
				content = new AlbumsFragment();
				break;
			case R.id.menu_item_sources:
				content = new SourcesFragment();
				break;
			case R.id.menu_item_storage:
				content = new StorageFragment();
				break;
			case R.id.menu_item_settings:
				content = new SettingsFragment();
				break;
			// The timeline row and any unknown id both get a fresh timeline.
			default:
				content = BoardFragment.newInstance(-1);
				break;
		}
		// The transaction goes on no back stack, so Back leaves the activity instead of returning
		// to the earlier screen.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, content).commit();
		// Hiding the menu after a choice shows the new screen in full.
		mMenuFrame.setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Toggles the menu without a transaction; the content fragment stays where it is.
			mMenuFrame.setVisibility(mMenuFrame.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
