/*
 * Shows one pager page: it takes an item row _id as its argument, runs a cursor loader for that
 * single row, and loads a thumbnail and a zoomable image through the ImageFetcher owned by the
 * host activity. It casts its activity to PhotoViewActivity both to get the fetcher and to toggle
 * the toolbar on tap, so it only works inside that activity.
 */
package com.brivelin.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivelin.R;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.ui.widgets.TouchImageView;
import com.brivelin.utils.ImageFetcher;
import com.brivelin.utils.ImageWorker;

public class PhotoViewFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private ImageFetcher mImageFetcher;

	private long mExtraCurrentItemID;
	private View mRootView;
	private TouchImageView mImageView;
	private ImageView mThumbImageView;

	public static PhotoViewFragment newInstance(long itemId) {
		final PhotoViewFragment f = new PhotoViewFragment();
		final Bundle args = new Bundle();
		// This key has the same text as PhotoViewActivity.EXTRA_IMAGE_ID, which onCreate reads
		// back.
		args.putLong("extra_image_id", itemId);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 when the fragment has no arguments.
		mExtraCurrentItemID = getArguments() != null ? getArguments().getLong(
				"extra_image_id") : -1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.fragment_photoview, container,
				false);

		mThumbImageView = (ImageView) mRootView
				.findViewById(R.id.photoviewThumbView);

		mImageView = (TouchImageView) mRootView.findViewById(R.id.imageView);
		mImageView.setMaxZoom(5f);
		mImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((PhotoViewActivity) getSherlockActivity())
						.showOrHideToolbar();
			}
		});

		// The fetcher is taken before the loader starts, so onLoadFinished always has one.
		mImageFetcher = ((PhotoViewActivity) getSherlockActivity())
				.getImageFetcher();

		getLoaderManager().initLoader(PhotoViewActivity.ItemsQuery.ALL_TOKEN,
				null, this);

		return mRootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancel any pending image work
		if (mImageView != null) {
			// Cancels pending work for the main image and clears both views so their bitmaps are
			// no longer held.
			ImageWorker.cancelWork(mImageView);
			mImageView.setImageDrawable(null);
			mThumbImageView.setImageDrawable(null);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries a single-item URI built from the _id with no selection or sort, so at most the
		// first row is used.
		return new CursorLoader(getSherlockActivity(),
				BriveLinContract.Items.buildItemUri(String
						.valueOf(mExtraCurrentItemID)),
				PhotoViewActivity.ItemsQuery.PROJECTION, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// A detached fragment, a null cursor or an empty cursor loads nothing.
		if (getSherlockActivity() != null && data != null
				&& data.getCount() > 0) {
			data.moveToFirst();
			// state 0: load from the server, otherwise from the local media store
			if (data.getLong(PhotoViewActivity.ItemsQuery.ITEM_STATE) == 0L) {
				// The path is built from the user id and the row's item_id; for example, user "u1"
				// and item "42" give "users/u1/images/42/raw", to which "/thumb" and "/medium" are
				// appended below.
				final String dest = BriveLinRestClient.getAbsoluteUrl(String
						.format("users/%1$s/images/%2$s/raw",
								BriveLinCentral.getInstance().getData().user.userId,
								data.getString(PhotoViewActivity.ItemsQuery.ITEM_ID)));

				// The thumbnail goes into a separate view from the zoomable image, and each load
				// uses the same base URL.
				mImageFetcher
						.loadImage(dest + "/" + "thumb", mThumbImageView);
				mImageFetcher.loadImage(dest + "/" + "medium", mImageView);
			} else {
				// For local items, item_local_id is appended to the media store image URI, for the
				// thumbnail and for the full image.
				mImageFetcher
						.loadImage(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI
										.buildUpon()
										.appendPath(
												data.getString(PhotoViewActivity.ItemsQuery.ITEM_LOCAL_ID))
										.build(), mThumbImageView);
				mImageFetcher.loadImage(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI
								.buildUpon()
								.appendPath(
										data.getString(PhotoViewActivity.ItemsQuery.ITEM_LOCAL_ID))
								.build(), mImageView);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
