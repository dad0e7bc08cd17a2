/*
 * Shows the storage screen: a custom action bar title, a header with the share of space in use,
 * and a list of uploaded items with thumbnails. onCreateView builds the views, the adapter and the
 * image fetcher. onActivityCreated then starts three cursor loaders over the items provider.
 * onLoadFinished routes each finished cursor by loader id: two only update header counts and the
 * third feeds the list. The adapter and the resume and pause callbacks all use mImageFetcher, so
 * onCreateView must run before any of them.
 */
package com.brivelin.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.brivelin.R;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Storage;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.ui.widgets.PFTextView;
import com.brivelin.utils.ImageCache;
import com.brivelin.utils.ImageFetcher;
import com.brivelin.utils.TimeAgo;

public class StorageFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>
{

	/**
	 * Kept so onLoadFinished can find the header text views once a load completes.
	 */
	private View mRootView;

	private ListView oStorageListView;
	/**
	 * Starts with no cursor and only ever receives the cursor from the uploaded-items loader.
	 */
	private StorageAdapter oStorageAdapter;
	private ImageFetcher		mImageFetcher;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getSherlockActivity().getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSherlockActivity().getSupportActionBar().setCustomView(R.layout.actionbar_title_single);
		getSherlockActivity().getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(true);
		getSherlockActivity().getSupportActionBar().setIcon(R.drawable.ic_action_menu);
		PFTextView oPFTextView = (PFTextView) getSherlockActivity().getSupportActionBar().getCustomView().findViewById(R.id.action_title_text);
		oPFTextView.setText(getString(R.string.menu_storage));

		mRootView = inflater.inflate(R.layout.fragment_storage, null);

		Storage fs = BriveLinCentral.getInstance().getData().storage;
		PFTextView mTextSpace = (PFTextView) mRootView.findViewById(R.id.storage_header_title_textview);
		// Long.MAX_VALUE in totalSpace marks unlimited storage and shows a text with no numbers.
		// Otherwise the percentage is usedSpace*100/totalSpace rounded up, so 1 used of 3 gives
		// 33.3 and shows 34. The total is shown divided by MenuFragment.GIGABYTE.
		if (fs.totalSpace == Long.MAX_VALUE) mTextSpace.setText(getResources().getString(R.string.menu_progress_unlimited));
		else mTextSpace.setText(String.format(getResources().getString(R.string.menu_progress), (int) Math.ceil((float) (fs.usedSpace * 100) / fs.totalSpace), fs.totalSpace / (float) MenuFragment.GIGABYTE));

		// Storage list
		oStorageListView = (ListView) mRootView.findViewById(R.id.storate_listview);
		// Not attached to the list here; onLoadFinished sets it as the adapter when the first
		// uploaded-items cursor arrives.
		oStorageAdapter = new StorageAdapter(getSherlockActivity());

		// Set up ImageFetcher, handles loading and caching images in background threads
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "cache");
		cacheParams.setMemCacheSizePercent(getActivity(), 0.25f); // Set memory cache to 25% of app memory
		mImageFetcher = new ImageFetcher(getSherlockActivity(), 150);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Each query gets its own loader id, and onLoadFinished tells the results apart only by
		// that id.
		getLoaderManager().initLoader(ItemsQuery._TOKEN_SYNC, null, this);
		getLoaderManager().initLoader(ItemsQuery._TOKEN_UPLOAD, null, this);
		getLoaderManager().initLoader(ItemsQuery._TOKEN_UPLOADED, null, this);
	}

	private interface ItemsQuery
	{
		int _TOKEN_SYNC = 0x1;
		int _TOKEN_UPLOAD = 0x2;
		int _TOKEN_UPLOADED = 0x3;

		/**
		 * CursorAdapter needs an _id column, which BaseColumns._ID supplies; bindView reads
		 * item_caption, item_uploaded and item_id by name from these columns.
		 */
		String[] PROJECTION = { BaseColumns._ID, "item_caption", "item_owner_id", "item_id", "item_created", "item_uploaded", };

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		Loader<Cursor> oReturn = null;
		// SYNC counts non-deleted rows whose item_size equals item_uploadedsize. UPLOAD counts
		// non-deleted rows with a nonzero item_local_id. UPLOADED needs both conditions, sorts
		// newest upload first, and is the only query shown as a list.
		if (ItemsQuery._TOKEN_SYNC == id)
		{
			oReturn = new CursorLoader(getActivity(), BriveLinContract.Items.CONTENT_URI, ItemsQuery.PROJECTION, "item_deleted=0 AND item_size=item_uploadedsize", null,
					"item_created DESC");
		} else if (id == ItemsQuery._TOKEN_UPLOAD)
		{
			oReturn = new CursorLoader(getActivity(), BriveLinContract.Items.CONTENT_URI, ItemsQuery.PROJECTION, "item_deleted=0 AND item_local_id!=0", null, "item_created DESC");
		} else if (id == ItemsQuery._TOKEN_UPLOADED)
		{
			oReturn = new CursorLoader(getActivity(), BriveLinContract.Items.CONTENT_URI, ItemsQuery.PROJECTION, "item_deleted=0 AND item_local_id!=0 AND item_size=item_uploadedsize",
					null, "item_uploaded DESC");
		}
		// Any id other than the three tokens yields null.
		return oReturn;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// A load can finish after the fragment has left its activity; getResources would then
		// throw, so the result is dropped.
		if (getActivity() == null)
		{
			return;
		}
		final int token = loader.getId();

		if (token == ItemsQuery._TOKEN_SYNC)
		{
			PFTextView mTextNumFiles = (PFTextView) mRootView.findViewById(R.id.storage_header_subtitle_textview);
			// Only the row count of this cursor is used.
			mTextNumFiles.setText(String.format(getResources().getString(R.string.storage_photos_sync), cursor.getCount()));
		}

		if (token == ItemsQuery._TOKEN_UPLOAD)
		{
			PFTextView mTextNumFilesUpload = (PFTextView) mRootView.findViewById(R.id.storage_header_subsubtitle_textview_rest);
			mTextNumFilesUpload.setText(String.format(getResources().getString(R.string.storage_photos_upload), String.valueOf(cursor.getCount())));
		}

		if (token == ItemsQuery._TOKEN_UPLOADED)
		{
			// changeCursor swaps in the new cursor and closes the previous one, and the adapter is
			// set again on each reload.
			oStorageAdapter.changeCursor(cursor);
			oStorageListView.setAdapter(oStorageAdapter);

			PFTextView mTextNumFilesUpload = (PFTextView) mRootView.findViewById(R.id.storage_header_subsubtitle_textview);
			mTextNumFilesUpload.setText(String.format(getResources().getString(R.string.storage_photos_uploaded), String.valueOf(cursor.getCount())));
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Cleared here after onPause set it, so thumbnail loading resumes for the visible rows.
		mImageFetcher.setExitTasksEarly(false);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Set on pause and followed by a cache flush; onResume clears it again.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	private class StorageAdapter extends CursorAdapter
	{

		public StorageAdapter(Context context)
		{
			// No cursor is passed and autoRequery is off, so rows appear only through
			// changeCursor.
			super(context, null, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			return getActivity().getLayoutInflater().inflate(R.layout.item_storage_listview, parent, false);
		}

		@Override
		public long getItemId(int position)
		{
			// Row ids are list positions, not the _ID values from the cursor.
			return position;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{

			ImageView oStorageItemImageView = (ImageView) view.findViewById(R.id.storage_item_imageview);
			oStorageItemImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			final PFTextView oStorageItemTitle = (PFTextView) view.findViewById(R.id.storage_item_title);
			final PFTextView oStorageItemSubtitle = (PFTextView) view.findViewById(R.id.storage_item_subtitle);

			oStorageItemTitle.setText(cursor.getString(cursor.getColumnIndex("item_caption")));
			oStorageItemSubtitle.setText(TimeAgo.time(cursor.getLong(cursor.getColumnIndex("item_uploaded")), getActivity(), true));

			// Builds users/<userId>/images/<item_id>/raw and appends "/thumb", so user 7 and item
			// 42 give users/7/images/42/raw/thumb, made absolute by getAbsoluteUrl.
			String url = BriveLinRestClient.getAbsoluteUrl(String.format("users/%1$s/images/%2$s/raw",
					BriveLinCentral.getInstance().getData().user.userId,
					cursor.getLong(cursor.getColumnIndex("item_id"))));
			
			mImageFetcher.loadImage(url + "/" + "thumb", oStorageItemImageView);
		}

	}

}
