/*
 * Shows a full-screen, swipeable pager of photos and keeps a caption, a date and a single selected
 * item in step with the visible page. onCreate sets up the window, an image fetcher with a memory
 * cache and the header and footer action buttons, then starts a cursor loader on the URI from
 * EXTRA_IMAGE_URI. When the cursor arrives, onLoadFinished builds an adapter that makes one
 * PhotoViewFragment per row and moves to the row whose _id matches EXTRA_IMAGE_ID. Fragments reach
 * the shared fetcher through getImageFetcher and toggle the overlays through showOrHideToolbar,
 * and a close broadcast finishes the activity while it is resumed.
 */
package com.brivelin.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Window;
import com.brivelin.R;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.ui.widgets.PFTextView;
import com.brivelin.utils.ImageCache;
import com.brivelin.utils.ImageFetcher;
import com.brivelin.utils.MixPanelUtils;
import com.brivelin.utils.SelectionTemp;
import com.brivelin.utils.TimeAgo;

import java.util.ArrayList;

public class PhotoViewActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Holds the row _id (a long) of the photo to open first; if it is absent, onLoadFinished reads
	 * -1 and sets no adapter, so the pager stays empty.
	 */
	public static final String EXTRA_IMAGE_ID = "extra_image_id";
	/**
	 * Content URI string that onCreateLoader parses and queries for every page's row.
	 */
	public static final String EXTRA_IMAGE_URI = "extra_image_uri";
	public static final String EXTRA_IMAGE_THUMB = "extra_image_thumb";

	/**
	 * The receiver for this action is registered only between onResume and onPause, so the
	 * broadcast closes the viewer only while it is in the foreground.
	 */
	public static final String ACTION_BRIVELIN_CLOSE = "close_photo";

	private ImagePagerAdapter mAdapter;
	private ImageFetcher mImageFetcher;
	private ViewPager mPager;
	private PFTextView mCaption, mTitleDate;
	private LinearLayout lFooter;
	private RelativeLayout lHeader;
	private ImageView mBackImage;
	private ImageButton mAddButton, mInfoButton, mRemoveButton, mShareButton;
	private Cursor mCursor;
	private Activity mActivity;
	private RelativeLayout mCloseButton;
	private LinearLayout mAddLinear, mInfoLinear, mRemoveLinear, mShareLinear;
	private String uri;
	/**
	 * True while the header and footer are shown; showOrHideToolbar branches on it and flips it as
	 * its last step.
	 */
	private boolean bShowToolbar = true;

	BroadcastReceiver receiverScreen = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_BRIVELIN_CLOSE.equals(action)) {
				finish();
			}
		}
	};

	/**
	 * The index constants are positions in PROJECTION, so reordering the array means updating
	 * them. ALL_TOKEN is the loader id here and in PhotoViewFragment; each uses its own
	 * LoaderManager.
	 */
	public interface ItemsQuery {
		int ID = 0;
		int ITEM_ID = 1;
		int ITEM_LOCAL_ID = 2;
		int ITEM_STATE = 3;
		int ITEM_CAPTION = 4;
		int ITEM_CREATED = 5;

		int ALL_TOKEN = 1;

		String[] PROJECTION = { "items._id",
				"item_id",
				"item_local_id",
				"item_state_upload",
				"item_caption",
				"item_created", };
	}

	/**
	 * Gives the pager one page per cursor row. getItem moves the cursor it shares with mCursor, so
	 * any code reading mCursor moves it to its page first.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		private final Cursor mDataCursor;

		public ImagePagerAdapter(FragmentManager fm, Cursor cursor) {
			super(fm);
			mDataCursor = cursor;
		}

		@Override
		public int getCount() {
			return mDataCursor.getCount();
		}

		@Override
		public Fragment getItem(int position) {
			mDataCursor.moveToPosition(position);
			// Only the row _id is handed over; the fragment queries its own row.
			return PhotoViewFragment.newInstance(mDataCursor.getLong(ItemsQuery.ID));
		}
	}

	/**
	 * The window features and the fullscreen flag are set before super.onCreate and
	 * setContentView, because features must be requested before content is set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// action bar overlay
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		// no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_photoview);

		uri = getIntent().getStringExtra(EXTRA_IMAGE_URI);

		mActivity = this;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels;
		int width = dm.widthPixels;
		// Half of the longer screen side, doubled when passed to the fetcher. For example,
		// 1280x720 gives 640, and the fetcher gets 1280; integer division turns an odd 1281 into
		// 640 as well.
		int longest = (height > width ? height : width) / 2;

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "cache");
		cacheParams.setMemCacheSizePercent(this, 0.25f);

		mImageFetcher = new ImageFetcher(this, longest * 2);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		mImageFetcher.setImageFadeIn(false);

		mBackImage = (ImageView) findViewById(R.id.photoviewBackView);
		// The default bitmap stays in the background only until the pager first reports scrolling,
		// when onPageScrolled clears it.
		mBackImage.setImageBitmap(BriveLinCentral.getBitmapDefault());

		mPager = (ViewPager) findViewById(R.id.photoview_pager);
		mCaption = (PFTextView) findViewById(R.id.photoview_photo_caption);
		mTitleDate = (PFTextView) findViewById(R.id.photoview_photo_date_name);
		mCloseButton = (RelativeLayout) findViewById(R.id.photoview_home);
		mCloseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				// The slide animation is set right after finish so that it applies to this exit.
				overridePendingTransition(R.anim.slide_in_from_left,
						R.anim.slide_out_to_right);
			}
		});

		lFooter = (LinearLayout) findViewById(R.id.photoview_footer);
		lHeader = (RelativeLayout) findViewById(R.id.photoview_header);

		mAddLinear = (LinearLayout) findViewById(R.id.photoview_action_add);
		mAddButton = (ImageButton) findViewById(R.id.photoview_action_add_button);
		// Each action's listener is attached to both the button and its surrounding layout, so a
		// tap on either one triggers it; showOrHideToolbar switches the clickability of both.
		View.OnClickListener mAddListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mActivity != null) {
					MixPanelUtils.getInstance(mActivity).trackMixPanelEvent(
							"photoview_albums_click", null);
				}
				showAddAlbumDialog();
			}
		};
		mAddButton.setOnClickListener(mAddListener);
		mAddLinear.setOnClickListener(mAddListener);

		mInfoLinear = (LinearLayout) findViewById(R.id.photoview_action_comment);
		mInfoButton = (ImageButton) findViewById(R.id.photoview_action_comment_button);
		View.OnClickListener mInfoListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mActivity != null) {
					MixPanelUtils.getInstance(mActivity).trackMixPanelEvent(
							"photoview_info_click", null);
				}
				showInfoDialog();
			}
		};
		mInfoButton.setOnClickListener(mInfoListener);
		mInfoLinear.setOnClickListener(mInfoListener);

		mRemoveLinear = (LinearLayout) findViewById(R.id.photoview_action_remove);
		mRemoveButton = (ImageButton) findViewById(R.id.photoview_action_remove_button);
		View.OnClickListener mRemoveListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mActivity != null) {
					MixPanelUtils.getInstance(mActivity).trackMixPanelEvent(
							"photoview_delete_click", null);
				}
				showDeleteDialog();
			}
		};
		mRemoveButton.setOnClickListener(mRemoveListener);
		mRemoveLinear.setOnClickListener(mRemoveListener);

		mShareLinear = (LinearLayout) findViewById(R.id.photoview_action_share);
		mShareButton = (ImageButton) findViewById(R.id.photoview_action_share_button);
		View.OnClickListener mShareListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mActivity != null) {
					MixPanelUtils.getInstance(mActivity).trackMixPanelEvent(
							"photoview_share_click", null);
				}

				// Builds a share menu with one entry. The dialog's click handler switches on list
				// position, not on the ItemMenu's third argument, so new entries need matching
				// cases in the same order.
				AlertDialog.Builder ad = new AlertDialog.Builder(
						PhotoViewActivity.this).setCancelable(true);

				ArrayList<BoardFragment.ItemMenu> aMenuItems = new ArrayList<BoardFragment.ItemMenu>();
				aMenuItems
						.add(new BoardFragment.ItemMenu(getString(R.string.share_email),
								R.drawable.ic_share_email, 1));

				final BoardFragment.ItemMenu aMItem[] = aMenuItems
						.toArray(new BoardFragment.ItemMenu[aMenuItems.size()]);
				final ListAdapter adapter = new ArrayAdapter<BoardFragment.ItemMenu>(
						PhotoViewActivity.this, R.layout.item_menu_more, aMItem) {
					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						ViewHolder holder;
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						// Recycled rows keep their title and icon views in a tag holder, so a row
						// is inflated only when no convertView is given.
						if (convertView == null) {
							convertView = inflater.inflate(
									R.layout.item_menu_more, null);
							holder = new ViewHolder();
							holder.title = (PFTextView) convertView
									.findViewById(R.id.contextmenu_share_text);
							holder.icon = (ImageView) convertView
									.findViewById(R.id.contextmenu_share_icon);
							convertView.setTag(holder);
						} else {
							holder = (ViewHolder) convertView.getTag();
						}
						holder.title.setText(aMItem[position].text);
						holder.icon.setImageResource(aMItem[position].icon);
						return convertView;
					}

					class ViewHolder {
						PFTextView title;
						ImageView icon;
					}
				};

				ad.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int position) {

						switch (position) {
						case 0:
							showShareEmailDialog();
							if (mActivity != null) {
								MixPanelUtils
										.getInstance(mActivity)
										.trackMixPanelEvent(
												"photoview_share_email_click",
												null);
							}
							break;
						default:
							break;
						}
					}
				});

				ad.show();
			}
		};
		mShareButton.setOnClickListener(mShareListener);
		mShareLinear.setOnClickListener(mShareListener);

		// Results arrive in onLoadFinished; the query URI is the one read from EXTRA_IMAGE_URI
		// above.
		getSupportLoaderManager().initLoader(ItemsQuery.ALL_TOKEN, null, this);
	}

	/**
	 * Removes an earlier "email" dialog in the same transaction so only one is shown. show()
	 * commits the transaction, and the back-stack entry lets Back pop it.
	 */
	void showShareEmailDialog() {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("email");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		ShareDialogFragment df = ShareDialogFragment.newInstance();
		df.show(ft, "email");
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only rows with item_deleted=0 are returned, newest first, so page 0 is the most recent
		// photo.
		return new CursorLoader(this, Uri.parse(uri),
				PhotoViewActivity.ItemsQuery.PROJECTION,
				"item_deleted=0", null,
				"item_created DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor data) {

		if (this != null) {
			// Keeps two pages on each side of the current one alive.
			mPager.setOffscreenPageLimit(2);

			long current = getIntent().getLongExtra(EXTRA_IMAGE_ID, -1);
			if (current != -1) {

				mCursor = data;
				// This listener serves only while the loop below selects the starting page; a
				// later setOnPageChangeListener replaces it.
				mPager.setOnPageChangeListener(new PageListener());

				mAdapter = new ImagePagerAdapter(getSupportFragmentManager(),
						data);
				mPager.setAdapter(mAdapter);

				if (data != null) {
					// show the requested item and remember its id as the selection
					data.moveToFirst();
					int count = data.getCount();
					for (int idx = 0; idx < count; idx++) {
						if (data.getLong(ItemsQuery.ID) == current) {
							mPager.setCurrentItem(data.getPosition());
							// Setting the page that is current already fires no page change, so the caption and
							// date are shown here.
							new PageListener().onPageSelected(data.getPosition());
							// The selection is replaced, not extended, so it holds only the
							// item_id of the shown row.
							SelectionTemp.getSelection().clear();
							SelectionTemp.getSelection().add(data.getLong(ItemsQuery.ITEM_ID));
							break;
						} else {
							data.moveToNext();
						}
					}
				}

				// prevPage starts at -1 and takes the first page it sees, so the first selection
				// logs no direction. After that, moving from page 3 to page 2 logs a previous
				// view, and moving from 2 to 3 logs a next view.
				mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					private int prevPage = -1;

					@Override
					public void onPageSelected(int page) {

						if (prevPage == -1) {
							prevPage = page;
						}
						if ((prevPage > page) && (mActivity != null)) {
							MixPanelUtils.getInstance(mActivity)
									.trackMixPanelEvent(
											"photoview_previous_view", null);
						}
						if ((prevPage < page) && (mActivity != null)) {
							MixPanelUtils.getInstance(mActivity)
									.trackMixPanelEvent("photoview_next_view",
											null);
						}

						prevPage = page;

						SelectionTemp.getSelection().clear();
						// The cursor is repositioned here because the adapter's getItem may have
						// moved the shared cursor to another row.
						mCursor.moveToPosition(page);
						SelectionTemp.getSelection()
								.add(mCursor.getLong(ItemsQuery.ITEM_ID));
						mCaption.setText(mCursor
								.getString(ItemsQuery.ITEM_CAPTION));
						mTitleDate
								.setText(TimeAgo.time(
										mCursor.getLong(ItemsQuery.ITEM_CREATED),
										mActivity, true));
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
						// Runs on every scroll callback, so the default background is cleared on
						// the first swipe and never set again.
						mBackImage.setImageDrawable(null);
					}
				});
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}

	/**
	 * Updates the selection, caption and date for a page; it is used only for the starting page,
	 * and the inline listener handles later pages.
	 */
	private class PageListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			if (mCursor != null) {
				mCursor.moveToPosition(position);
				SelectionTemp.getSelection().clear();
				SelectionTemp.getSelection()
						.add(mCursor.getLong(ItemsQuery.ITEM_ID));
				mCaption.setText(mCursor.getString(ItemsQuery.ITEM_CAPTION));
				mTitleDate.setText(TimeAgo.time(
						mCursor.getLong(ItemsQuery.ITEM_CREATED), mActivity,
						true));
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with onPause: image work may run again, and the close receiver is listening.
		registerCloseReceiver(receiverScreen);
		mImageFetcher.setExitTasksEarly(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterCloseReceiver(receiverScreen);
		// Makes pending image tasks stop early and writes cached images out while the activity is
		// not visible.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	protected void onDestroy() {
		mImageFetcher.closeCache();

		// Clears the selection so no item id from this viewer remains after it is destroyed.
		SelectionTemp.getSelection().clear();

		super.onDestroy();
	}

	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}

	/**
	 * Fades the header and footer over 300 ms. fillAfter keeps them at their end alpha, but they
	 * stay laid out, so every action view's clickability is switched to match whether the bars are
	 * visible.
	 */
	public void showOrHideToolbar() {
		if (!bShowToolbar) {

			AlphaAnimation mAlphaAnimationFooter = new AlphaAnimation(0.0f, 1.0f);
			mAlphaAnimationFooter.setDuration(300);
			mAlphaAnimationFooter.setFillAfter(true);
			lFooter.startAnimation(mAlphaAnimationFooter);

			AlphaAnimation mAlphaAnimationHeader = new AlphaAnimation(0.0f,
					1.0f);
			mAlphaAnimationHeader.setDuration(300);
			mAlphaAnimationHeader.setFillAfter(true);
			lHeader.startAnimation(mAlphaAnimationHeader);

			mCloseButton.setClickable(true);
			mAddLinear.setClickable(true);
			mInfoLinear.setClickable(true);
			mRemoveLinear.setClickable(true);
			mShareLinear.setClickable(true);
			mAddButton.setClickable(true);
			mInfoButton.setClickable(true);
			mRemoveButton.setClickable(true);
			mShareButton.setClickable(true);
		} else {
			// Drops any animation left on the bars before the hide animations start.
			lFooter.setAnimation(null);
			lHeader.setAnimation(null);

			AnimationSet myAnimationFooter = new AnimationSet(false);
			myAnimationFooter.setFillAfter(true);
			Animation hideFooter = new AlphaAnimation(1, 0);
			hideFooter.setDuration(300);
			hideFooter.setFillAfter(true);
			myAnimationFooter.addAnimation(hideFooter);
			lFooter.startAnimation(myAnimationFooter);

			AnimationSet myAnimationHeader = new AnimationSet(false);
			myAnimationHeader.setFillAfter(true);
			Animation hideHeader = new AlphaAnimation(1, 0);
			hideHeader.setDuration(300);
			myAnimationHeader.addAnimation(hideHeader);
			lHeader.startAnimation(myAnimationHeader);

			mCloseButton.setClickable(false);
			mAddLinear.setClickable(false);
			mInfoLinear.setClickable(false);
			mRemoveLinear.setClickable(false);
			mShareLinear.setClickable(false);
			mAddButton.setClickable(false);
			mInfoButton.setClickable(false);
			mRemoveButton.setClickable(false);
			mShareButton.setClickable(false);
		}

		bShowToolbar = !bShowToolbar;
	}

	/**
	 * Same pattern as showShareEmailDialog, with the tag "album".
	 */
	void showAddAlbumDialog() {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("album");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		AlbumAddDialogFragment df = AlbumAddDialogFragment.newInstance();
		df.show(ft, "album");
	}

	/**
	 * Same remove-then-show pattern, with the tag "info".
	 */
	void showInfoDialog() {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("info");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		InfoDialogFragment df = InfoDialogFragment.newInstance();
		df.show(ft, "info");
	}

	/**
	 * Same remove-then-show pattern, with the tag "delete".
	 */
	void showDeleteDialog() {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("delete");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		DeleteDialogFragment df = DeleteDialogFragment.newInstance();
		df.show(ft, "delete");
	}

	/**
	 * The filter matches only ACTION_BRIVELIN_CLOSE; unregisterCloseReceiver must be called once
	 * for each registration.
	 */
	private void registerCloseReceiver(BroadcastReceiver mBroadcastReceiver) {
		IntentFilter filter = new IntentFilter(ACTION_BRIVELIN_CLOSE);
		registerReceiver(mBroadcastReceiver, filter);
	}

	private void unregisterCloseReceiver(BroadcastReceiver mBroadcastReceiver) {
		unregisterReceiver(mBroadcastReceiver);
	}
}
