/*
 * Runs a dialog where the user ticks albums (labels) for the photos in SelectionTemp's shared
 * selection, searches them, creates a new label and saves. AlbumAdapter reads the shared label
 * list from BriveLinCentral and keeps ticks by position in that list. When exactly one photo is
 * selected, the adapter pre-ticks the labels stored for it in the content provider. Search text
 * filters the adapter and slides in an Add button when it matches no existing label. Add posts the
 * new label and puts it at the front of the shared list. Save sends one request per photo, and
 * each reply rewrites that photo's label rows in the provider.
 */
package com.brivelin.ui;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.brivelin.R;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Item;
import com.brivelin.model.Label;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.StatusResponseHandler;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.ui.widgets.PFButton;
import com.brivelin.ui.widgets.PFDialogProgress;
import com.brivelin.ui.widgets.PFTextView;
import com.brivelin.utils.ImageCache;
import com.brivelin.utils.ImageFetcher;
import com.brivelin.utils.Lists;
import com.brivelin.utils.MixPanelUtils;
import com.brivelin.utils.SelectionTemp;
import com.brivelin.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AlbumAddDialogFragment extends SherlockDialogFragment {

	/**
	 * Shown only when Save sends requests, and closed by whichever callback brings
	 * iPendingResponses to zero.
	 */
	private PFDialogProgress dLoadProgress = null;
	/** Answers still to come for the Save requests; the last one closes the dialogs. */
	private int iPendingResponses = 0;
	private ListView oAlbumListView;
	private AlbumAdapter oAlbumAdapter;
	private ImageFetcher mImageFetcher;
	private EditText oSearchBox;
	private PFButton oAddButton;
	/**
	 * Tracks whether the Add button is shown or sliding in, so a keystroke does not restart an
	 * animation that is already on screen.
	 */
	private boolean bShowButtonAdd = false;
	private TranslateAnimation animTranslate, animTranslateRestore;
	/**
	 * Taken in onCreate and used by the Save callback to rewrite the stored label rows for each
	 * item.
	 */
	private ContentResolver resolver;

	/**
	 * Takes no arguments: the photos come from SelectionTemp and the albums from BriveLinCentral
	 * when the view is built.
	 */
	static AlbumAddDialogFragment newInstance() {
		AlbumAddDialogFragment f = new AlbumAddDialogFragment();

		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resolver = getSherlockActivity().getContentResolver();
		setStyle(STYLE_NO_FRAME, R.style.Theme_Sherlock_Dialog);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View mRootView = inflater.inflate(R.layout.dialogfragment_album_add, null);
		
		oAlbumListView = (ListView) mRootView.findViewById(R.id.albums_listview);
		
		RelativeLayout oAlbumEmpty = (RelativeLayout) mRootView.findViewById(R.id.albums_empty);
		// The empty layout appears whenever the adapter has no rows, including when a search
		// matches no album.
		oAlbumListView.setEmptyView(oAlbumEmpty);
		oAlbumAdapter = new AlbumAdapter(getSherlockActivity());
		oAlbumListView.setAdapter(oAlbumAdapter);
		
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "cache");
		// Set memory cache to 25% of mem class
		cacheParams.setMemCacheSizePercent(getActivity(), 0.25f);
		
		mImageFetcher = new ImageFetcher(getSherlockActivity(), 150);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
		
		
		oSearchBox = (EditText)  mRootView.findViewById(R.id.albums_search_edittext);
		oSearchBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				oSearchBox.clearFocus();
				// Clearing and then requesting focus makes every tap request focus again, even
				// when the box already holds it.
				oSearchBox.requestFocus();
			}
		});
		
		oSearchBox.addTextChangedListener(filterTextWatcher);
		
		oAddButton = (PFButton)  mRootView.findViewById(R.id.albums_button_add);
		oAddButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("dialog_albums_add_click", null);
				
				insertNewLabel();
			}
		});
		
		PFButton mCancelButton = (PFButton)  mRootView.findViewById(R.id.albums_button_cancel);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("dialog_albums_cancel_click", null);
				
				hideKeyboard();
				dismiss();
			}
		});
		
		PFButton mSaveButton = (PFButton)  mRootView.findViewById(R.id.albums_button_save);
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("dialog_albums_save_click", null);
				
				
				// Ticks are read from the full label list, so albums hidden by the current search
				// still count if ticked.
				ArrayList<Long> aLabelIds = oAlbumAdapter.getActives();
				
				// With nothing ticked the dialog just closes and no request is sent.
				if (aLabelIds.size() > 0) {
					dLoadProgress = PFDialogProgress.show(getSherlockActivity(), null, getString(R.string.loading), true, false);
					
					// The count is set before any request goes out, so replies can only reach zero
					// after all are in: with 3 photos it goes 3, 2, 1, 0 and the third reply
					// closes the dialogs.
					iPendingResponses = SelectionTemp.getSelection().size();
					for (int i = 0; i < SelectionTemp.getSelection().size(); i++) {
						// Every photo gets the same full list of ticked label ids.
						BriveLinRestClient.addLabelToItem(aLabelIds, SelectionTemp.getSelection().get(i), oLabelsItemsRestResponse);
					}
					
				} else {
					dismiss();
				}
			}
		});
		
		
		// Slides the button in from 200 px to the right over 500 ms; it becomes visible as the
		// slide starts.
		animTranslate = new TranslateAnimation(200.0f, 0.0f, 0.0f, 0.0f);
		animTranslate.setDuration(500);
		animTranslate.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				oAddButton.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		// Reverse slide; the button is set GONE only at the end, so it stays visible while moving
		// out.
		animTranslateRestore = new TranslateAnimation(0.0f, 200.0f, 0.0f, 0.0f);
		animTranslateRestore.setDuration(500);
		animTranslateRestore.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				oAddButton.setVisibility(View.GONE);
			}
		});
		
		
		// Starts hidden to match bShowButtonAdd being false.
		oAddButton.setVisibility(View.GONE);
		
		
		PFTextView mHeader = (PFTextView) mRootView.findViewById(R.id.addalbum_header_title_textview);
		// Fills the title with the singular string for one photo and the plural one otherwise.
		mHeader.setText(String.format(getString(R.string.album_add_title), (SelectionTemp.getSelection().size() == 1 ? getString(R.string.album_add_title_one) : getString(R.string.album_add_title_several))));
		
		// Also called again after each refresh and filter, whenever the row count changes.
		Utils.setListViewHeightBasedOnChildren(oAlbumListView);
		return mRootView;
	}
	
	private TextWatcher filterTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
			// Only onTextChanged does work; the other two callbacks are empty.
			if (s.length() > 0) {
				
				// CHECK IF CURRENT TEXT IS A LABEL
				int index = -1;
				List<Label> aLabels = BriveLinCentral.getInstance().getData().user.labels;
				for(int i = 0; i < aLabels.size(); i++)
				{
				   // The match ignores case under English rules, so "Beach" typed against a stored
				   // "beach" counts as existing, and the Add button stays hidden.
				   if(s.toString().toLowerCase(Locale.ENGLISH).equals(aLabels.get(i).label.toLowerCase(Locale.ENGLISH)))
				   {
				      index = i;
				      break;
				   }
				}
				
				if (index == -1) {
					
					// SHOW BUTTON
					if (s.length() > 0 &&  !bShowButtonAdd) {
						oAddButton.startAnimation(animTranslate);
						bShowButtonAdd = true;
					} else {
						if (count == 0 && before == 1 && s.length() == 0) {
							oAddButton.startAnimation(animTranslateRestore);
							bShowButtonAdd = false;
						}
						if (count != 0 && before == start && s.length() == 1) {
							oAddButton.startAnimation(animTranslate);
							bShowButtonAdd = true;
						}
					}
					
				} else {
					// HIDE BUTTON
					if (bShowButtonAdd) {
						oAddButton.startAnimation(animTranslateRestore);
						bShowButtonAdd = false;
					}
				}
				
				
			} else {
				// HIDE BUTTON
				if (bShowButtonAdd) {
					oAddButton.startAnimation(animTranslateRestore);
					bShowButtonAdd = false;
				}
			}
			
			// Filtering runs on every change, whatever happened to the button.
			oAlbumAdapter.filter(s.toString());
		}
	};
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(oSearchBox.getWindowToken(), 0);
	}
	
	private void insertNewLabel() {
		
		// The label is created from the raw search text, and its reply comes to
		// oAddLabelRestResponse.
		BriveLinRestClient.addLabel(oSearchBox.getText().toString(), oAddLabelRestResponse);
		
		// Clearing the box fires the watcher with empty text, which hides the Add button and
		// filters with "", so the full list comes back.
		oSearchBox.setText("");
		
		hideKeyboard();
	}

	/** REST CALLBACKS */
	
	StatusResponseHandler oAddLabelRestResponse = new StatusResponseHandler() {
		
		@Override
		public void onSuccess(JsonElement response) {
			
			Label mLabel = new Gson().fromJson(response, Label.class);
			
			List<Label> aLabels = BriveLinCentral.getInstance().getData().user.labels;
			// The new label goes to position 0 of the shared list, so it appears first after the
			// refresh.
			aLabels.add(0, mLabel);
			BriveLinCentral.getInstance().setLabels(aLabels);
			
			refreshAdapter();
		}
		
		@Override
		public void onFailure(Throwable e) {
			
			// Any failure shows the same no-network alert, whatever the cause.
			e.printStackTrace();
			
			((BriveLinApplication)  getActivity().getApplication()).onCreateDialog(getActivity(),
				R.string.login_alert_title_error,
				R.string.login_alert_no_network,
				R.string.login_alert_continue,
				null);
		}
		
	};
	

	
	// update
    public void refreshAdapter() {
    	// Posting to the UI thread lets REST callbacks call this to touch the list views.
    	getSherlockActivity().runOnUiThread(new Runnable() {
    	    public void run() {
    	    	// refreshData rebuilds both lists and the tick array, so ticks made by hand since
    	    	// the last refresh are reset to the stored ones.
    	    	oAlbumAdapter.refreshData();
    	    	Utils.setListViewHeightBasedOnChildren(oAlbumListView);
    	    }
    	});
    }
	
	
	/**
	 * aAlbums is the shown, filtered list, aOriginal the shared labels, and mActives holds
	 * checkbox state by position in aOriginal, so a tick stays with its album under any filter.
	 */
	private class AlbumAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<Label> aAlbums;
		/**
		 * Stays null unless exactly one photo is selected and the provider returns at least one
		 * row for it.
		 */
		private List<Long> aAlbumsSelected = null;
		private List<Label> aOriginal;
		private Boolean[] mActives;
		
		// Constructor
		public AlbumAdapter(Context context) {
			
			mInflater = LayoutInflater.from(context);
			
			if (SelectionTemp.getSelection().size() == 1) {
				
				Cursor c = context.getContentResolver().query(BriveLinContract.Labels.CONTENT_URI,
		                new String[]{"label_id"}, 
		                "label_item_id=?", 
		                new String[]{String.valueOf(SelectionTemp.getSelection().get(0))}, 
		                null);
				
				if (c != null) {
					if (c.moveToFirst()) {
						aAlbumsSelected = new ArrayList<Long>();
						// Each row gives one label_id, read from column 0 of the projection.
						for (int index = 0; index < c.getCount(); index++) {
							aAlbumsSelected.add(Long.valueOf(c.getLong(0)));
							c.moveToNext();
						}
					}
					c.close();
				}
				
			}
			
			refreshData();
			
		}
		
		
		@Override
		public int getCount() {
			return aAlbums.size();
		}

		@Override
		public Object getItem(int pos) {
			return aAlbums.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// The label id, which getView passes to getCover.
			return aAlbums.get(pos).id;
		}
		
		public void refreshData() {
			
			// aOriginal is the stored labels as read on this refresh, including ones just added.
			aOriginal = BriveLinCentral.getInstance().getData().user.labels;
			// filtered copy, so filtering never alters the stored labels; it holds the same
			// Label objects, which the ticks find in aOriginal.
			aAlbums = new ArrayList<Label>(aOriginal);
			
			// Sized from aAlbums just after it was copied from aOriginal, so it has one slot per
			// stored label.
			mActives = new Boolean[getCount()];
			for (int i = 0; i < mActives.length; i++) {
				
				if (aAlbumsSelected != null) {
					// For example, with stored ids {5, 9}, the label with id 9 starts ticked and
					// the one with id 7 does not.
					if (aAlbumsSelected.contains(Long.valueOf(aAlbums.get(i).id))) {
						mActives[i] = true;
					} else {
						mActives[i] = false;
					}
				} else {
					mActives[i] = false;
				}
				
				
			}
			
			notifyDataSetChanged();
		}
		
		public ArrayList<Long> getActives() {
			
			ArrayList<Long> aLabelIds = new ArrayList<Long>();
			
			for (int i = 0; i < mActives.length; i++) {
				if (mActives[i].booleanValue()) {
					// Positions in mActives match aOriginal, so the id is taken from there and not
					// from the filtered aAlbums.
					aLabelIds.add(Long.valueOf(aOriginal.get(i).id));
				}
			}
			
			return aLabelIds;
		}

		@Override
		public View getView(final int pos, View v, ViewGroup p) {
			
			// A new row is inflated on every call; the recycled view v is not reused.
			View view = mInflater.inflate(R.layout.item_albums_listview, null);
			
			PFTextView title = (PFTextView) view.findViewById(R.id.album_item_title);
			title.setText(aAlbums.get(pos).label);
			
			CheckBox check = (CheckBox) view.findViewById(R.id.album_item_checkbox);
			check.setTag(aOriginal.indexOf(aAlbums.get(pos)));
			check.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The tag holds the album's position in aOriginal, so a click flips that
					// position in mActives.
					int iOriginalIndex = Integer.valueOf(String.valueOf(v.getTag()));
					
					mActives[iOriginalIndex] = !mActives[iOriginalIndex].booleanValue();
				}
			});
			// The tick is read at the album's position in aOriginal, so an album keeps its tick
			// when a search changes its position in the shown list.
			check.setChecked(mActives[(Integer) check.getTag()].booleanValue());
			
			
			// Rows are the items under this label, newest first; the first row supplies the cover
			// and the row count goes into the title.
			Cursor c = getCover(getItemId(pos));
			
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				
				ImageView image = (ImageView) view.findViewById(R.id.album_item_imageview);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				// For example, an album "Beach" with 12 items reads "Beach (12)".
				title.setText(aAlbums.get(pos).label + " (" + c.getCount() + ")");
				
				// When item_state_upload is 0 the cover is fetched from the server by item_id at
				// medium size; otherwise it is the local MediaStore image named by item_local_id,
				// scaled down.
				if (c.getLong(1) == 0) {
					String url = String.format("users/%1$s/images/%2$s/raw", BriveLinCentral.getInstance().getData().user.userId, c.getString(4));
					mImageFetcher.loadImage(BriveLinRestClient.getAbsoluteUrl(url)+"/"+"medium", image);
				} else {
					
					// The local id is appended to the external MediaStore images URI to address
					// that image.
					mImageFetcher.loadImage(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(c.getString(2)).build(), image);
				}
				
				c.close();
			} else if (c != null) {
				c.close();
			}
			
			return view;
		}


		public void filter(String s) {
				
				// aAlbums is emptied and rebuilt from aOriginal each time, so successive searches
				// do not narrow one another.
				aAlbums.clear();

				for (int i = 0; i < aOriginal.size(); i++) {
					// Case-insensitive substring match under the default locale; empty text keeps
					// every album, so "ea" would keep both "Beach" and "Bread".
					if (s.length() > 0 && aOriginal.get(i).label.toUpperCase(Locale.getDefault()).contains(s.toUpperCase(Locale.getDefault())) || s.length() == 0) {
						 aAlbums.add(aOriginal.get(i));
					}
				}
				
				notifyDataSetChanged();
				Utils.setListViewHeightBasedOnChildren(oAlbumListView);
		}
		
		private Cursor getCover(long id_label) {

			// getView reads these columns by index: 1 is item_state_upload, 2 is item_local_id and
			// 4 is item_id.
			String[] projection = new String [] { "items._id", "item_state_upload", "item_local_id", "item_created", "item_id"};
			
			CursorLoader loader = new CursorLoader(getActivity(),
		                BriveLinContract.Labels.CONTENT_URI.buildUpon().appendPath(String.valueOf(id_label)).build(), 
		                projection, 
		                null, 
		                null, 
		                "item_created DESC");

			// loadInBackground is called directly, so the query runs on the calling thread; in
			// getView that is the UI thread.
			return loader.loadInBackground();
			
		}
		
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Lets the fetcher run its tasks again after onPause stopped them.
		mImageFetcher.setExitTasksEarly(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pending image tasks stop early and the cache is flushed while the dialog is not in the
		// foreground.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cache is closed only here, after the last use of the fetcher.
		mImageFetcher.closeCache();
	}

	/** REST CALLBACKS */
	
	StatusResponseHandler oLabelsItemsRestResponse = new StatusResponseHandler() {
		
		@Override
		public void onSuccess(JsonElement response) {
			
			// Each reply counts down first, so the progress dialog closes on the last reply
			// whatever order they arrive in.
			iPendingResponses--;
			if (dLoadProgress != null && iPendingResponses == 0) {
				dLoadProgress.dismiss();
			}
			
			// The parsed Item holds the item's id and its full label list as the server now has
			// it.
			Item mItem = new Gson().fromJson(response, Item.class);
			
			ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
			
			// remove current labels
			resolver.delete(BriveLinContract.Labels.CONTENT_URI, "label_item_id="+mItem.itemId, null);
			
			for (int index = 0; index < mItem.labels.length; index++) {
				
				batch.add(ContentProviderOperation.newInsert(BriveLinContract.Labels.CONTENT_URI)
		                .withValue("label_id", Long.valueOf(mItem.labels[index]))
		                .withValue("label_item_id", Long.valueOf(mItem.itemId))
		                .build());
				
			}
			
			try {
				
				// Any failure of the batch is rethrown unchecked.
				resolver.applyBatch("com.brivelin", batch);

			} catch (RemoteException e) {
				
				throw new RuntimeException("Problem applying batch operation", e);
				
			} catch (OperationApplicationException e) {
				
				throw new RuntimeException("Problem applying batch operation", e);
				
			}
			
			// The last answer closes the dialog, once those for the other photos have come.
			if (iPendingResponses == 0 && getDialog() != null)
				dismiss();
		}
		
		@Override
		public void onFailure(Throwable e) {
			
			e.printStackTrace();
			
			// Failures count down too, so the progress dialog still closes; the album dialog
			// itself stays open.
			iPendingResponses--;
			if (dLoadProgress != null && iPendingResponses == 0) {
				dLoadProgress.dismiss();
			}
			
			((BriveLinApplication) getSherlockActivity().getApplication()).onCreateDialog(getSherlockActivity(),
					R.string.login_alert_title_error,
					R.string.login_alert_no_network,
					R.string.login_alert_continue,
					null);
		}
		
	};
}
