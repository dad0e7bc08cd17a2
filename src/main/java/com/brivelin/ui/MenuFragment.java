/*
 * Fills a menu header with the current user's name and profile image, plus photo counts and
 * storage use from the items provider. Two COUNT loaders query BriveLinContract.Items: id 1 counts
 * non-deleted items whose uploaded size equals their size and feeds the storage line, and id 2
 * counts all non-deleted items for the photo label. While the fragment is resumed, a
 * ContentObserver on the items URI forces both loaders to reload, and a broadcast receiver
 * refreshes the profile image. Both are registered in onResume and unregistered in onPause.
 */
package com.brivelin.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivelin.R;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Storage;
import com.brivelin.model.User;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.ui.widgets.PFTextView;
import com.brivelin.utils.Utils;

public class MenuFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * 2^30 bytes; totalSpace is divided by it to show the quota in gigabytes.
	 */
	public static final int GIGABYTE = 1073741824;

	private View mRootView;
	private ImageView oProfile;

	// BROADCAST to update profile
	public static final String BROADCAST_PROFILE_UPDATE = "com.brivelin.PROFILE_IMAGE_UPDATE";

	/**
	 * Reacts only to BROADCAST_PROFILE_UPDATE, even though the filter below already limits
	 * delivery to that action.
	 */
	final BroadcastReceiver receiverUpdateProfile = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BROADCAST_PROFILE_UPDATE.equals(action)) {
				refreshProfileImage();
			}
		}
	};

	/**
	 * Any change under the items URI reloads loaders 1 and 2. The getActivity check skips this
	 * when detached, and a null loader is one not yet created.
	 */
	private final ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {	
			if (getActivity() != null) {
				Loader<Cursor> loader1 = getLoaderManager().getLoader(1);
				Loader<Cursor> loader2 = getLoaderManager().getLoader(2);
				if (loader1 != null) {
					loader1.forceLoad();
				}
				if (loader2 != null) {
					loader2.forceLoad();
				}
			}
		} 
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.fragment_menu, null);		
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//Photo Feed Central
		User oUser = BriveLinCentral.getInstance().getData().user;
		//Name user
		PFTextView mTextUserName = (PFTextView) mRootView.findViewById(R.id.menu_header_text);
		mTextUserName.setText(String.format("%s %s", oUser.firstName, oUser.lastName));

		//Image
		oProfile = (ImageView) mRootView.findViewById(R.id.menu_header_imageview);

		// Loaders
		getLoaderManager().initLoader(1, null, this);
		// These ids must match the ones handled in onCreateLoader and fetched in mObserver.
		getLoaderManager().initLoader(2, null, this);
	}

	private void updateDataStorage( long liCount) {

		// Storage is only drawn while a token exists; the count is still passed in every time
		// loader 1 finishes.
		if (!BriveLinCentral.isEmptyToken()) {
			Storage oStorage = BriveLinCentral.getInstance().getData().storage;
			PFTextView mTextSpace = (PFTextView) mRootView.findViewById(R.id.menu_progress_text);
			ProgressBar mProgress = (ProgressBar) mRootView.findViewById(R.id.menu_progress_bar);

			// A totalSpace of Long.MAX_VALUE is treated as unlimited: the used size and the photo
			// count are shown, and the progress bar is hidden.
			if (oStorage.totalSpace == Long.MAX_VALUE) {
				mTextSpace.setText(Utils.readableFileSize(oStorage.usedSpace)+" ("+String.format(getString(R.string.menu_timeline_photos), liCount)+")");
				mProgress.setVisibility(View.GONE);
			} else {
				// Percent is rounded up, so 1 byte used of 1000 gives 0.1, shown as 1%; a total of
				// 5368709120 bytes shows as 5.0 GB.
				mTextSpace.setText(String.format(getResources().getString(R.string.menu_progress), (int) Math.ceil((float) (oStorage.usedSpace * 100L) / (float) oStorage.totalSpace), (float) oStorage.totalSpace / (float) GIGABYTE));
				mProgress.setProgress((int) Math.ceil((float) (oStorage.usedSpace * 100L) / (float) oStorage.totalSpace));
			}
		}

	}


	@Override
	public void onResume() {
		super.onResume();
		// Update User Image
		refreshProfileImage();
		// Register Receiver User Image
		registerUpdateProfileReceiver(receiverUpdateProfile);
		getSherlockActivity().getContentResolver().registerContentObserver(BriveLinContract.Items.CONTENT_URI, true, mObserver);
	}

	@Override
	public void onPause() {
		super.onPause();
		//Unregister receiver
		unregisterUpdateProfileReceiver(receiverUpdateProfile);
		getSherlockActivity().getContentResolver().unregisterContentObserver(mObserver);
	}

	private void registerUpdateProfileReceiver(BroadcastReceiver receiver) {
		IntentFilter intentFilter = new IntentFilter(BROADCAST_PROFILE_UPDATE);
		getSherlockActivity().registerReceiver(receiver, intentFilter);
	}

	private void unregisterUpdateProfileReceiver(BroadcastReceiver receiver) {
		getSherlockActivity().unregisterReceiver(receiver);
	}


	private void refreshProfileImage() {
		BriveLinCentral.getProfileBitmapDefault(oProfile);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {		
		// Each loader returns one row with one column aliased count.
		String[] PROJECTION = new String[] {" COUNT(*) as count"};
		Loader<Cursor> loader = null;
		if (1 == id) {
			// Loader 1 counts only fully uploaded items, where item_size equals item_uploadedsize.
			loader = new CursorLoader(getActivity(), BriveLinContract.Items.CONTENT_URI, PROJECTION, "item_deleted==0 AND item_size==item_uploadedsize", null, null); 
		} else if (id == 2) {
			loader = new CursorLoader(getActivity(), BriveLinContract.Items.CONTENT_URI, PROJECTION, "item_deleted==0", null, null);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (getActivity() != null && loader != null &&  data != null) {
			// moveToFirst positions the cursor on the single COUNT row before getLong(0) reads it.
			data.moveToFirst();
			PFTextView mNumPhotos = (PFTextView) mRootView.findViewById(R.id.menu_item_timeline_photos);
			if (loader.getId() == 1) {
				updateDataStorage(data.getLong(0));
			} else {
				mNumPhotos.setText(String.format(getString(R.string.menu_timeline_photos), data.getLong(0)));
			} 
		} 
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {}
}
