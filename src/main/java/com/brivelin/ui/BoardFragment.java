/*
 * Shows a month-by-month board of photo items inside a pinned-header list, where each row is one
 * month holding a grid of photos. BriveLinBoardAdapter reads month sections from a MonthIndexer
 * over a URI picked by the host activity. Each row's nested CellAdapter queries that month's items
 * synchronously and loads remote or device images through a shared ImageFetcher. An ActionMode
 * turns on edit mode, in which taps toggle ids in the shared SelectionTemp set for the
 * add-to-album, share and delete dialogs. A broadcast receiver and a content observer, registered
 * in onResume and removed in onPause, rebuild the sections when uploads or deletions change the
 * data.
 */
package com.brivelin.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.CursorLoader;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.brivelin.R;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Item;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.ui.widgets.HeaderAdapter;
import com.brivelin.ui.widgets.HeaderListView;
import com.brivelin.ui.widgets.MonthIndexer;
import com.brivelin.ui.widgets.PFButton;
import com.brivelin.ui.widgets.PFGridView;
import com.brivelin.ui.widgets.PFTextView;
import com.brivelin.utils.ImageCache;
import com.brivelin.utils.ImageFetcher;
import com.brivelin.utils.MixPanelUtils;
import com.brivelin.utils.SelectionTemp;

import java.util.ArrayList;

import org.json.JSONObject;

public class BoardFragment extends SherlockFragment {

	/**
	 * Year labels for the timeline spinner, built in onCreateView and shared by reference with the
	 * NavAdapter, so edits here change what the spinner shows.
	 */
	private ArrayList<CharSequence> aTimeline = new ArrayList<CharSequence>();
	private View 					mRootView;
    private HeaderListView 			oBoardListView;
    private BriveLinBoardAdapter   oBoardAdapter;
    private ActionMode 				mActionMode = null;
    private ImageFetcher			mImageFetcher;
    private NavAdapter 				list;
    /**
     * Stays false until the user picks a spinner entry other than the first; until then NavAdapter
     * shows the generic timeline title in the closed spinner.
     */
    private boolean bSelectedSpinner = false;
    private IcsSpinner spinner;
    
	/**
	 * Source or label id from the arguments, or -1 when there are none; it narrows the board's
	 * URIs for the sources and albums hosts.
	 */
	private long lExternalID;
	
	public static final String EXTRA_EXTERNAL_ID = "extra_external_id";
	/**
	 * Photos shown per month before "see more", and also the step each "see more" click adds.
	 */
	private static final int SHOW_MAX_ITEMS_BY_MONTH = 9;
	
	private RelativeLayout mBarLayout = null;
	private LinearLayout mProgressLayout = null;
	private LinearLayout mBottomBarLayout = null;
	/**
	 * Requested image size; 150 selects thumbnails and 500 selects medium images in
	 * CellAdapter.getView, and the grid buttons switch between them.
	 */
	private int dimenPhoto = 150;
	
	/**
	 * Puts the id in the fragment arguments, which the framework keeps when it recreates the
	 * fragment, rather than in a field that would be lost.
	 */
	public static BoardFragment newInstance(long id) {
		BoardFragment f = new BoardFragment();

        Bundle args = new Bundle();
        args.putLong(EXTRA_EXTERNAL_ID, id);
        f.setArguments(args);
        return f;
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.setHasOptionsMenu(true);
        
        // Must run before the adapter is built below, because the adapter's constructor turns
        // lExternalID into the source or label URI.
        this.lExternalID = getArguments() != null ? getArguments().getLong(EXTRA_EXTERNAL_ID) : -1;
        
        mRootView = inflater.inflate(R.layout.fragment_board, null);

        oBoardListView = (HeaderListView)mRootView.findViewById(R.id.board_listview);
		oBoardAdapter = new BriveLinBoardAdapter(getSherlockActivity());
		
		oBoardListView.setPinnedHeaderView(LayoutInflater.from(getSherlockActivity()).inflate(R.layout.item_board_header, oBoardListView, false));
		oBoardListView.setEmptyView(mRootView.findViewById(R.id.board_empty));
		// The empty view starts hidden, so nothing flashes before the list is filled.
		mRootView.findViewById(R.id.board_empty).setVisibility(View.GONE);
		
		oBoardListView.setAdapter(oBoardAdapter);
		oBoardListView.setFastScrollEnabled(false);
		
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "cache");
        cacheParams.setMemCacheSizePercent(getActivity(), 0.25f);

        // The ImageFetcher takes care of loading images into our ImageView children asynchronously
        mImageFetcher = new ImageFetcher(getSherlockActivity(), 150);
        mImageFetcher.setLoadingImage(R.drawable.empty_photo);
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
	
	    mBarLayout = (RelativeLayout)mRootView.findViewById(R.id.board_bottom);
		mProgressLayout = (LinearLayout)mRootView.findViewById(R.id.board_progress_bottom);
		ImageView iv = (ImageView) mProgressLayout.findViewById(R.id.message_board_image);
		Animation refreshAnimation = AnimationUtils.loadAnimation(getSherlockActivity(), R.anim.clockwise_refresh);
		// The refresh icon in the upload progress bar spins without end while that bar is visible.
		refreshAnimation.setRepeatCount(Animation.INFINITE);
		iv.startAnimation(refreshAnimation);
		mBottomBarLayout = (LinearLayout)mRootView.findViewById(R.id.board_grid_bottom);
        
		oBoardListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Image loading pauses only during a fling and resumes on any other scroll state,
				// so decoding does not slow fast scrolling.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
	                mImageFetcher.setPauseWork(true);
	            } else {
	                mImageFetcher.setPauseWork(false);
	            }				
			}
			
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Every scroll callback goes over the currently attached row views and calls
				// request() on each row's photo grid.
				for (int i = 0; i < oBoardListView.getChildCount(); i++) {
					((PFGridView)(oBoardListView.getChildAt(i).findViewById(R.id.board_cellview))).request();
				}
				// Keeps the pinned month header in step with the first visible position.
				if (absListView instanceof HeaderListView) {
		            ((HeaderListView) absListView).configureHeaderView(firstVisibleItem);
		        }
			}
		});

		// The timeline spinner and custom action bar are only set up when the host is
		// ActionActivity; the sources and albums hosts keep their normal title.
		if (ActionActivity.class.isInstance(getActivity())) {

			aTimeline.clear();
			MonthIndexer mIndexer = new MonthIndexer(getSherlockActivity(), BriveLinContract.Items.CONTENT_URI_BY_MONTH);
			Object[] sections = mIndexer.getSections();
			// With no sections at all the spinner holds just the generic timeline title, so it is
			// never empty.
			if(sections.length == 0)
				aTimeline.add(getString(R.string.menu_timeline));
			for (int i = 0; i < sections.length; i++) {
				// Section numbers are read as year times 100 plus a month index, so 201403 / 100
				// gives "2014"; the contains check keeps one entry per year across months.
				String value = String.valueOf(mIndexer.getSectionForPosition(i) / 100);
				if(!aTimeline.contains(value))
					aTimeline.add(value);
			}

			View mMenuCustomNav = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.actionbar_board, null);
			list = new NavAdapter(getSherlockActivity(), R.layout.spinner_dropdown_item_header, aTimeline);
			list.setDropDownViewResource(R.layout.spinner_dropdown_item);
			spinner = (IcsSpinner)mMenuCustomNav.findViewById(R.id.spinner);
			spinner.setAdapter(list);
			spinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {

				public void onItemSelected(IcsAdapterView<?> parent, View view, int pos, long id) {

					// Any pick other than the first entry switches the closed spinner from the
					// generic title to the year text.
					if (pos != 0)
						bSelectedSpinner = true;
					try {
						// The year string is parsed and the list jumps to that year's section.
						// When the entry is the generic title the parse throws, and the empty
						// catch makes that pick a no-op.
						oBoardListView.setSelection(oBoardAdapter.getPositionSectionForYear(Integer.valueOf((String) aTimeline.get(pos))));
						JSONObject oProperties = new JSONObject();
						oProperties.put("value_tag", aTimeline.get(pos));
						MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("board_timeline_selected", oProperties);
					} catch (Exception e) {}
				}

				public void onNothingSelected(IcsAdapterView<?> parent) {
				}
			});

			getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
			// Swaps the action bar title for the spinner layout, centred.
			getSherlockActivity().getSupportActionBar().setCustomView(mMenuCustomNav, new ActionBar.LayoutParams(Gravity.CENTER));

		}
		
		LinearLayout mGrid1Button = (LinearLayout)mRootView.findViewById(R.id.board_grid_1);
		mGrid1Button.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("board_grid1_click", null);
		    	// One column uses the 500 size, which makes CellAdapter load medium images instead
		    	// of thumbnails.
		    	oBoardAdapter.setNumberColumns(1);
		        dimenPhoto = 500;
		        mImageFetcher.setImageSize(dimenPhoto);
		        // Finishing the action mode runs EditActionModeCallback.onDestroyActionMode, which
		        // clears the selection and hides both bottom bars.
		        mActionMode.finish();
		    }
		});
		
		LinearLayout mGrid2Button = (LinearLayout)mRootView.findViewById(R.id.board_grid_2);
		mGrid2Button.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("board_grid2_click", null);
		    	// Two and three columns share the 150 size, which keeps thumbnail loading.
		    	oBoardAdapter.setNumberColumns(2);
		        dimenPhoto = 150;
		        mImageFetcher.setImageSize(dimenPhoto);
		        mActionMode.finish();
		    }
		});
		
		LinearLayout mGrid3Button = (LinearLayout)mRootView.findViewById(R.id.board_grid_3);
		mGrid3Button.setOnClickListener(new View.OnClickListener() {
		       public void onClick(View v) {
		    	    MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("board_grid3_click", null);
		            oBoardAdapter.setNumberColumns(3);
		            dimenPhoto = 150;
		            mImageFetcher.setImageSize(dimenPhoto);
		            mActionMode.finish();
		        }
		});

		// Rebuilds the month index right before the view is returned, so the list starts from
		// current data.
		oBoardAdapter.refreshSections();
		
		return mRootView;
	}
		
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only the ActionActivity host gets the board menu with the edit entry.
		if(ActionActivity.class.isInstance(getActivity()))
            inflater.inflate(R.menu.menu_board, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	  public boolean onOptionsItemSelected(MenuItem item) {
		boolean bReturn = false;
		switch (item.getItemId()) {
		 case android.R.id.home:
			 // Outside ActionActivity, home closes the host activity with a slide-right
			 // transition; inside it, home is passed up unchanged.
			 if(!ActionActivity.class.isInstance(getActivity())) {
				 getSherlockActivity().finish();
				 getSherlockActivity().overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
				 bReturn = true;
			 } else 
				 bReturn = super.onOptionsItemSelected(item);
			 break;
		 case R.id.menu_board_edit:
			MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("board_edit_click", null);
			// Edit goes through an action mode whose callback resets the selection; the adapter
			// then redraws every cell with check marks and the grid-size bar is shown.
			mActionMode = getSherlockActivity().startActionMode(new EditActionModeCallback());
			oBoardAdapter.setEditMode(true);
			mBottomBarLayout.setVisibility(View.VISIBLE);
			mBarLayout.setVisibility(View.VISIBLE);
			bReturn = true;
		 	break;
		 default:
			bReturn = super.onOptionsItemSelected(item);
	    }
		 
		return bReturn;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Lets the image fetcher run again after onPause told it to stop early.
		mImageFetcher.setExitTasksEarly(false);
		// Registered here and removed in onPause, so broadcasts and content changes only reach a
		// resumed fragment.
		registerAutoUploadInfoReceiver(receiverScreen);
		getSherlockActivity().getContentResolver().registerContentObserver(BriveLinContract.Items.CONTENT_URI_UPDATE, false, mObserver);
		// Changes made while paused (a delete in the photo viewer) are missed by the receiver, so
		// the month index is rebuilt before the redraw.
		if (oBoardAdapter != null) {
			oBoardAdapter.refreshSections();
			oBoardAdapter.notifyDataSetChanged();
		}
	};
	
	@Override
	public void onPause() {
		super.onPause();
		unregisterAutoUploadInfoReceiver(receiverScreen);
		getSherlockActivity().getContentResolver().unregisterContentObserver(mObserver);
		// Stops pending image tasks and writes the cache out while the fragment is in the
		// background.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}
	
	@Override
	public void onDestroy() {
		// The cache is closed before any open action mode is finished, and the field is then
		// cleared so a later destroy path does not finish it again.
		mImageFetcher.closeCache();
		if(mActionMode != null) {
			mActionMode.finish();
			mActionMode = null;
		}
		super.onDestroy();
	}
    
	/**
	 * Handles two actions: upload progress, which shows or hides the progress bar, and closing a
	 * photo, which leaves edit mode and rebuilds the sections.
	 */
	BroadcastReceiver receiverScreen = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
        	
        	if("com.brivelin.UPLOAD_INFO".equals(action)) {
        		final String text = intent.getStringExtra(Intent.EXTRA_TEXT);
    			// An upload broadcast with text shows the progress bar and redraws the list on the
    			// UI thread; the activity check skips this once the fragment is detached.
    			if (text != null && getSherlockActivity() != null) {
    				getSherlockActivity().runOnUiThread(new Runnable() { public void run() {
        				if (mProgressLayout != null && mBarLayout != null) {
        					oBoardAdapter.notifyDataSetChanged();
	        				mProgressLayout.setVisibility(View.VISIBLE);
	        				mBarLayout.setVisibility(View.VISIBLE);
        				}
        			}});
        		} else {
            		// An upload broadcast without text hides the progress bar and the bottom bar.
            		if (mProgressLayout != null && mBarLayout != null) {
    					mProgressLayout.setVisibility(View.GONE);
                		mBarLayout.setVisibility(View.GONE);
            		}
            	}
        	}
        	
        	if ("close_photo".equals(action)) {
				// A closed photo viewer ends any edit session, then the sections are rebuilt
				// because the viewer may have changed the items.
				if (mActionMode != null)
					mActionMode.finish();
				if (oBoardAdapter != null) {
					oBoardAdapter.refreshSections();
					oBoardAdapter.notifyDataSetChanged();
				}
			}
        }
    };

    /**
     * The Handler binds to the looper of the thread that creates the fragment, so onChange runs
     * there and can touch the adapter directly.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange) {
            // Changes that arrive after the fragment lost its activity are ignored, since the
            // adapter's queries need it.
            if (getSherlockActivity() != null) {
            	oBoardAdapter.refreshSections();
            	oBoardAdapter.notifyDataSetChanged();
            }
        }
    };
        
	/**
	 * The same receiver is registered twice, once per action; a single unregisterReceiver call
	 * removes both registrations.
	 */
	private void registerAutoUploadInfoReceiver(BroadcastReceiver receiver) {
		
		final IntentFilter filterAutoload = new IntentFilter("com.brivelin.UPLOAD_INFO");
		getSherlockActivity().registerReceiver(receiver, filterAutoload);
		final IntentFilter filterPhoto = new IntentFilter("close_photo");
		getSherlockActivity().registerReceiver(receiver, filterPhoto);
	}
	
	private void unregisterAutoUploadInfoReceiver(BroadcastReceiver oBroadcast) {
		getSherlockActivity().unregisterReceiver(oBroadcast);
	}

	/**
	 * Spinner adapter over the year labels, showing a generic title in the closed spinner until a
	 * real pick has been made.
	 */
	public class NavAdapter extends ArrayAdapter<CharSequence> {

		private LayoutInflater 			mInflater;
		private ArrayList<CharSequence> mObjects;
		private PFTextView 				tt = null;
		private int 					value = 10;
		private String sNewHeader;
		
		public NavAdapter(Context context, int textViewResourceId, ArrayList<CharSequence> objects) {
			// The list is not passed to super, so count, items and rows come from mObjects, which is
			// the same list as aTimeline.
			super(context, textViewResourceId);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mObjects = objects;
			sNewHeader = context.getString(R.string.menu_timeline);
			// Replaces the default padding of 10 with the top-board dimension, used on all four
			// sides of drop-down rows.
			value = (int)context.getResources().getDimension(R.dimen.padding_topboard);
		}

		@Override
		public int getCount() {
			return mObjects.size();
		}

		@Override
		public CharSequence getItem(int position) {
			return mObjects.get(position);
		}

		@Override
    	public View getDropDownView(int position, View convertView, ViewGroup parent) {
    		CharSequence siteLink = mObjects.get(position);
    		// Drop-down rows are inflated afresh on each call and do not reuse convertView.
    		PFTextView site = (PFTextView) mInflater.inflate(R.layout.spinner_dropdown_item, null);
    		site.setText(siteLink);
    		site.setPadding(value, value, value, value);
    		return site;
    	}
        
        @Override
    	public View getView(int position, View convertView, ViewGroup parent) {
        	// The closed spinner view is also inflated on every call.
        	View view = mInflater.inflate(R.layout.spinner_dropdown_item_header, null);
        	CharSequence i = mObjects.get(position);
            tt = (PFTextView)view.findViewById(android.R.id.text1);
            // Position 0 shows the generic title only until the first non-zero pick, after which
            // the real year label appears.
            if (position == 0 && !bSelectedSpinner)
            	tt.setText(sNewHeader);
            else
            	tt.setText(i);
        	return view;
    	}
    }

	/**
	 * List adapter with one entry per month; the MonthIndexer supplies counts, section mapping and
	 * totals, and each row is a grid of that month's photos.
	 */
	public class BriveLinBoardAdapter extends HeaderAdapter {

		private LayoutInflater 			mInflater;
		private Context 				mContext;
		private String[]				mMonths;
		private MonthIndexer			mIndexer = null;
		private boolean 				bEditEnabled = false;
		private int 					iNumColumns = 3;
		private Uri						uri;
		
		private SparseIntArray 			aMaxItems;
		
		public BriveLinBoardAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mContext = context;
			
			// Defaults to all items by month; the sources and albums hosts swap in a month URI
			// narrowed to lExternalID, with albums checked last.
			uri = BriveLinContract.Items.CONTENT_URI_BY_MONTH;
			if(SourcesBoardActivity.class.isInstance(BoardFragment.this.getActivity()))
				uri = BriveLinContract.Sources.buildSourceMonthUri(String.valueOf(lExternalID));
			if(AlbumsBoardActivity.class.isInstance(BoardFragment.this.getActivity()))
				uri = BriveLinContract.Labels.buildLabelMonthUri(String.valueOf(lExternalID));
			// Per-section photo limits, keyed by the section number; a missing key reads as 0 and
			// means not yet set.
			aMaxItems = new SparseIntArray();

			mMonths = context.getResources().getStringArray(R.array.month_names);
			
			mIndexer = new MonthIndexer(mContext, uri);
		}
	
        public void refreshSections(){
        	// Builds a new indexer so later counts, sections and totals reflect data changed since
        	// the last build.
        	mIndexer = new MonthIndexer(mContext, uri);
        }
        
		@Override
		public int getCount() {
			return (mIndexer != null) ? mIndexer.getCount() : 0;
		}

		@Override
		public int getPositionForSection(int section) {
			return mIndexer.getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			return mIndexer.getSectionForPosition(position);
		}

		public int getPositionSectionForYear(int year) {
			return mIndexer.getSectionForYear(year);
		}
		
		@Override
		public Object[] getSections() {
			// Returns null rather than an empty array when no indexer exists.
			return (mIndexer != null) ? mIndexer.getSections() : null;
		}
		
		@Override
		public Item getItem(int position) {
			// Rows are built from their section number, so there is no per-position item object.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
	    public int getItemViewType(int position) {
	        // A position is a header when it is the first position of its own section. For
	        // example, if section 201403 starts at 4, position 4 is TYPE_HEADER and 5 is
	        // TYPE_NORMAL.
	        return (position == getPositionForSection(getSectionForPosition(position))) ? TYPE_HEADER : TYPE_NORMAL;
	    }

	    @Override
	    public int getViewTypeCount() {
	        return TYPE_COUNT;
	    }
		
	    public void setEditMode(boolean bEdit) {
	    	this.bEditEnabled = bEdit;
	    	notifyDataSetChanged();
	    }
	    
	    public void setNumberColumns(int num) {
	    	this.iNumColumns = num;
	    	notifyDataSetChanged();
	    }
	    
	    @Override
	    protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
	    	if (displaySectionHeader) {
	    		view.findViewById(R.id.header_board_layout).setVisibility(View.VISIBLE);
	    		PFTextView lSectionTitle = (PFTextView)view.findViewById(R.id.header_board_text);
	            int section = getSectionForPosition(position);
	            // Section 201403 gives mMonths[3] followed by " 2014"; month_names must hold an
	            // entry for each month index used.
	            lSectionTitle.setText(mMonths[section % 100] + " " + section / 100);
	            
	            PFTextView lNumberTitle = (PFTextView)view.findViewById(R.id.header_board_photos);
	            int lTotalPhotos = (Integer) mIndexer.getTotals()[position];
	            // A total above 1 uses the plural string; 1 and 0 both use the singular one.
	            lNumberTitle.setText(String.format(getString(lTotalPhotos > 1 ? R.string.board_photos : R.string.board_photo), lTotalPhotos));
	        } else {
	        	view.findViewById(R.id.header_board_layout).setVisibility(View.GONE);
	        }
	    }
	    
	    @Override
	    public void configurePinnedHeader(View v, int position, int alpha) {
	        LinearLayout lHeader = (LinearLayout)v;
	        PFTextView lSectionHeader = (PFTextView)lHeader.findViewById(R.id.header_board_text);
            int section = getSectionForPosition(position);
            lSectionHeader.setText(mMonths[section % 100] + " " + section / 100);
            
            PFTextView lNumberTitle = (PFTextView)lHeader.findViewById(R.id.header_board_photos);
            int lTotalPhotos = (Integer) mIndexer.getTotals()[position];
            lNumberTitle.setText(String.format(getString(lTotalPhotos > 1 ? R.string.board_photos : R.string.board_photo), lTotalPhotos));
            
            // The alpha goes into the top byte over a light grey: 255 gives 0xFFF8F8F8, fully
            // opaque, and 128 gives 0x80F8F8F8, about half transparent.
            lNumberTitle.setBackgroundColor(alpha << 24 | (0xf8f8f8)); 
            lSectionHeader.setBackgroundColor(alpha << 24 | (0xf8f8f8)); 
	    }
	    
	    @Override
	    public View getHeaderView(int position, View convertView, ViewGroup parent) {
	    	View viewItem = convertView;
	        final ViewHolder holder;
	        if (viewItem == null) {
	        	viewItem = mInflater.inflate(R.layout.item_board_cell, null);
	            holder = new ViewHolder();
	            holder.layout = (PFGridView)viewItem.findViewById(R.id.board_cellview);
	            holder.seemore = (LinearLayout)viewItem.findViewById(R.id.board_seemore_layout);
	            viewItem.setTag(holder);
	        } else {
	        	holder = (ViewHolder)viewItem.getTag();
	        }
	       
	        final int section = getSectionForPosition(position);
	        // The first time a section is drawn, its limit starts at SHOW_MAX_ITEMS_BY_MONTH.
	        if (aMaxItems.get(section) == 0)
        		aMaxItems.put(section, SHOW_MAX_ITEMS_BY_MONTH);
	        // A new CellAdapter is made on every bind, so its query runs again each time the row
	        // is drawn.
	        CellAdapter oCellAdapter = new CellAdapter(mContext, section, aMaxItems.get(section));
	       
        	// The button shows only while the limit is below the month's total. With 12 photos, a
        	// limit of 9 shows it, and after one click the limit of 18 hides it.
        	if(aMaxItems.get(section) >= (Integer) mIndexer.getTotals()[position]) {
        		holder.seemore.setVisibility(View.GONE);
        	} else {
        		holder.seemore.setVisibility(View.VISIBLE);
        		((PFButton)(holder.seemore.findViewById(R.id.board_seemore))).setText(String.format(getString(R.string.board_see_more), mMonths[section % 100]));
        		// The section number rides on the button tag, so a recycled listener still reads
        		// the section the button currently shows.
        		holder.seemore.findViewById(R.id.board_seemore).setTag(section);
        		holder.seemore.findViewById(R.id.board_seemore).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("board_seemore_click", null);
						// Each click raises that section's limit by 9 (9, 18, 27) and redraws the
						// list, which rebuilds the row with a larger query.
						aMaxItems.put(Integer.parseInt(String.valueOf(v.getTag())),  aMaxItems.get(Integer.parseInt(String.valueOf(v.getTag()))) + SHOW_MAX_ITEMS_BY_MONTH);
						oBoardAdapter.notifyDataSetChanged();
					}
				});
        	}
	        
	        // Columns are set before the adapter, and the query only runs when setMaxItems calls
	        // refreshData.
	        holder.layout.setNumberColumns(iNumColumns);
	        holder.layout.setAdapter(oCellAdapter);
	        oCellAdapter.setMaxItems(aMaxItems.get(section));

	        return viewItem;
	    }

		public static final int 							PINNED_HEADER_GONE = 0;
		@SuppressWarnings("unused")
		public static final int 							PINNED_HEADER_VISIBLE = 1;
		@SuppressWarnings("unused")
		public static final int 							PINNED_HEADER_PUSHED_UP = 2;
		/**
		 * The two view types match getItemViewType, and TYPE_COUNT is their number.
		 */
		public static final int 							TYPE_NORMAL = 0;
		public static final int 							TYPE_HEADER = 1;
		public static final int 							TYPE_COUNT = 2;
		
		/**
		 * Items of one month for one row's grid, loaded at most once per instance from the URI
		 * that matches the host activity.
		 */
		private class CellAdapter extends BaseAdapter {

			private ArrayList<Item> 	mItems = new ArrayList<Item>();
			private Context 			mContext;
			private LayoutInflater 		mInflater;
			private int 				iMaxItems = 0;
			private int					iSection = 0;
			
			public CellAdapter(Context context, int section, int maxitems) {
				this.iMaxItems = maxitems;
				this.iSection = section;
				mContext = context;
				mInflater = getSherlockActivity().getLayoutInflater();
		    }
		
			public void refreshData() {
				// Loads only while the list is empty, so the first setMaxItems runs the query and
				// later calls on the same instance do not.
				if (mItems.size() == 0) {
					CursorLoader loader = null;
					if(ActionActivity.class.isInstance(BoardFragment.this.getActivity()))
						loader = new CursorLoader(mContext,  BriveLinContract.Items.CONTENT_URI, ItemsQuery.PROJECTION, "item_yearmonth=" + iSection + " AND item_deleted= 0", null, "item_created DESC LIMIT " + this.iMaxItems);
					if(SourcesBoardActivity.class.isInstance(BoardFragment.this.getActivity()))
						loader = new CursorLoader(mContext,  BriveLinContract.Sources.buildSourceUri(String.valueOf(lExternalID)), ItemsQuery.PROJECTION, "item_yearmonth=" + iSection + " AND item_deleted= 0", null, "item_created DESC LIMIT " + this.iMaxItems);
					if(AlbumsBoardActivity.class.isInstance(BoardFragment.this.getActivity()))
						loader = new CursorLoader(mContext,  BriveLinContract.Labels.buildLabelUri(String.valueOf(lExternalID)), ItemsQuery.PROJECTION, "item_yearmonth=" + iSection + " AND item_deleted= 0", null, "item_created DESC LIMIT " + this.iMaxItems);
					// loadInBackground is called directly, so the query runs on the calling
					// thread, here the UI thread during getView.
					Cursor cursor = loader.loadInBackground();
					mItems.clear();
		    		// Rows are read only from a cursor still before its first row. The close sits
		    		// inside that branch, so it only runs after rows were read.
		    		if (!(cursor == null || !cursor.isBeforeFirst())) {
		    			while (cursor.moveToNext()) {
				          Item item = new Item();
				          // Columns are read by the ItemsQuery indices, which must match
				          // PROJECTION's order; uploaded takes the items._id column and type the
				          // item_local_id column.
				          item.revision = cursor.getLong(ItemsQuery.REVISION);
				          item.itemId = cursor.getLong(ItemsQuery.ITEM_ID);
				          item.modified = cursor.getInt(ItemsQuery.STATE_UPLOAD);
				          item.uploaded = cursor.getInt(ItemsQuery.ID);
				          item.type = cursor.getString(ItemsQuery.LOCAL);
				          item.height = cursor.getInt(ItemsQuery.HEIGHT);
				          item.width = cursor.getInt(ItemsQuery.WIDTH);
				          item.created = cursor.getLong(ItemsQuery.CREATED);
				          mItems.add(item);
				        }
		    			cursor.close();
		    		}
				}
			}
			
			public void setMaxItems(int maxitems) {
				this.iMaxItems = maxitems;
				refreshData();
			}

			public View getView(final int position, View convertView, ViewGroup parent) {
		        // Each cell is inflated fresh, with no view reuse.
		        View viewItem = mInflater.inflate(R.layout.item_board_cell_body, null);
		        final ImageView check = (ImageView)viewItem.findViewById(R.id.item_board_cell_body_check);
		        final ImageView photo = (ImageView)viewItem.findViewById(R.id.item_board_cell_body_imageview);

		        Item item = getItem(position);
		        
		        // Items whose revision is 0 never show a check mark; the rest show one only in
		        // edit mode.
		        if (item.revision == 0)
		        		check.setVisibility(View.INVISIBLE);
		        else
		        		check.setVisibility(bEditEnabled ? View.VISIBLE : View.INVISIBLE);
		        
		        // The check image does not take clicks, so taps reach the photo's listener.
		        check.setClickable(false);
		        
		        if (bEditEnabled) {
		        	// In edit mode the tag holds item_id, and selection is kept by that id in
		        	// SelectionTemp, so checks survive redraws.
		        	photo.setTag(R.id.key_map_tag_image_id, item.itemId);
		        	if (SelectionTemp.getSelection().contains(Long.valueOf(String.valueOf(photo.getTag(R.id.key_map_tag_image_id)))))
		        		check.setImageResource(R.drawable.board_item_checked);
		        	else
		        		check.setImageResource(R.drawable.board_item_unchecked);
		        	photo.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("board_photo_selected", null);
							// A tap toggles the id: present means uncheck and remove, absent means
							// check and add.
							if (SelectionTemp.getSelection().contains(Long.valueOf(String.valueOf(v.getTag(R.id.key_map_tag_image_id))))) {
								check.setImageResource(R.drawable.board_item_unchecked);
								SelectionTemp.getSelection().remove(Long.valueOf(String.valueOf(v.getTag(R.id.key_map_tag_image_id))));
							} else {
								check.setImageResource(R.drawable.board_item_checked);
								SelectionTemp.getSelection().add(Long.valueOf(String.valueOf(v.getTag(R.id.key_map_tag_image_id))));
							}
						}
					});
		        } else {
		        	// Outside edit mode the tag holds the items._id value, which the viewer
		        	// receives as extra_image_id.
		        	photo.setTag(R.id.key_map_tag_image_id, Long.valueOf(item.uploaded));
		        	photo.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("board_photo_click", null);
							Intent i = new Intent(getSherlockActivity(), PhotoViewActivity.class);
		            	    i.putExtra("extra_image_id", Long.valueOf(String.valueOf(v.getTag(R.id.key_map_tag_image_id))));
		            	    // The viewer gets the same source URI the cells were queried from, so
		            	    // it browses the same set of items.
		            	    String uri = String.valueOf(BriveLinContract.Items.CONTENT_URI);
		            	    if(SourcesBoardActivity.class.isInstance(BoardFragment.this.getActivity()))
		            	    	uri = String.valueOf(BriveLinContract.Sources.buildSourceUri(String.valueOf(lExternalID)));
		            	    if(AlbumsBoardActivity.class.isInstance(BoardFragment.this.getActivity()))
		            	    	uri = String.valueOf(BriveLinContract.Labels.buildLabelUri(String.valueOf(lExternalID)));
		            	    i.putExtra("extra_image_uri", uri);
		            	    // The tag under key_map_tag_image_uri always names the thumbnail (the
		            	    // device image for local photos). The viewer therefore starts from the
		            	    // cached thumb whichever size the grid loaded.
		            	    BriveLinCentral.setBitmapDefault(mImageFetcher.getImageCache(String.valueOf(v.getTag(R.id.key_map_tag_image_uri))));
		            	    getSherlockActivity().startActivity(i);
		            	    getSherlockActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
						}
					});
		        }
		        
		        // A modified value of 0 loads from the server URL built from the user id and the
		        // item id; other values load the device image through MediaStore with item.type as
		        // the last path part.
		        if (item.modified == 0) {
		        	String url = BriveLinRestClient.getAbsoluteUrl(String.format("users/%1$s/images/%2$s/raw", BriveLinCentral.getInstance().getData().user.userId, item.itemId));

		        	// 150 is the size set by the two- and three-column buttons and selects the
		        	// thumb. The one-column size of 500 selects medium. Local items load the media
		        	// image, scaled to the size.
		        	if (dimenPhoto == 150)
		        		mImageFetcher.loadImage(url + "/" + "thumb", photo);
		        	else
		        		mImageFetcher.loadImage(url + "/" + "medium", photo);
		        	// The thumb URL is tagged whichever size was loaded.
		        	photo.setTag(R.id.key_map_tag_image_uri, url + "/" + "thumb");
				} else {
					if (dimenPhoto == 150)
			      		  mImageFetcher.loadImage(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(item.type).build(), photo);
			        else 
						mImageFetcher.loadImage(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(item.type).build(), photo);
			        photo.setTag(R.id.key_map_tag_image_uri, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(item.type).build());
				}
		       
		        return viewItem;
		    }
			
			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public int getCount() {
				return mItems.size();
			}

			@Override
			public Item getItem(int position) {
				return mItems.get(position);
			}
		}

		/**
		 * Child scroll changes are ignored by this adapter.
		 */
		@Override
		public void notifyChildScrollChanged(int state) {
		}
	  }

	/**
	 * Holds one row's photo grid and "see more" layout in the row tag, so recycled rows skip view
	 * lookups.
	 */
	static class ViewHolder {
		PFGridView layout;
        LinearLayout seemore;
    }

	/**
	 * Drives edit mode: opens with an empty selection, runs the album, share and delete actions on
	 * it, and clears it and leaves edit mode on close.
	 */
	private final class EditActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        	mode.getMenuInflater().inflate(R.menu.menu_board_edit, menu);
        	// Starts every edit session with no items selected.
        	SelectionTemp.reset();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode the menu did not change.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        	boolean bReturn = true;
        	switch (item.getItemId()) {
        	case R.id.menu_board_add_album:
        		MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("board_albums_click", null);
        		// Each of the three actions needs at least one selected item; with none, an error
        		// dialog opens instead.
        		if(SelectionTemp.getSelection().size() == 0)
        			((BriveLinApplication)getSherlockActivity().getApplication()).onCreateDialog(getSherlockActivity(), R.string.login_alert_title_error, R.string.no_items_selected, R.string.login_alert_continue, null);
        		else
        			showAddAlbumDialog();
        		break;
        	case R.id.menu_board_share:
        		MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("board_share_click", null);
        		if(SelectionTemp.getSelection().size() == 0)
        			((BriveLinApplication)getSherlockActivity().getApplication()).onCreateDialog(getSherlockActivity(), R.string.login_alert_title_error, R.string.no_items_selected, R.string.login_alert_continue, null);
        		else
        			showShareDialog();
        		break;
        	case R.id.menu_board_delete:
        		MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("board_delete_click", null);
        		if(SelectionTemp.getSelection().size() == 0)
        			((BriveLinApplication)getSherlockActivity().getApplication()).onCreateDialog(getSherlockActivity(), R.string.login_alert_title_error, R.string.no_items_selected, R.string.login_alert_continue, null);
        		else
        			showDeleteDialog();
        		break;
        	default:
        		// Unknown items are reported as not handled and switch the grid out of edit mode.
        		bReturn = false;
        		oBoardAdapter.setEditMode(false);
        	}
            return bReturn;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        	// The selection is cleared here as well as reset on create, so nothing carries over
        	// after the session closes.
        	SelectionTemp.getSelection().clear();
        	oBoardAdapter.setEditMode(false);
        	mBottomBarLayout.setVisibility(View.GONE);
    		mBarLayout.setVisibility(View.GONE);
        }
    }
	
	/**
	 * Any existing dialog with the same tag is removed in the same transaction before the new one
	 * is shown, and the back stack entry lets back dismiss it; the other two dialog helpers follow
	 * the same pattern.
	 */
	void showAddAlbumDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("album");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment newFragment = AlbumAddDialogFragment.newInstance();
        newFragment.show(ft, "album");
    }
	
	void showDeleteDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("delete");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment newFragment = DeleteDialogFragment.newInstance();
        newFragment.show(ft, "delete");
    }
	
	void showShareEmailDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("email");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogFragment newFragment = ShareDialogFragment.newInstance();
        newFragment.show(ft, "email");
    }
    
	void showShareDialog() {
        AlertDialog.Builder ad = new AlertDialog.Builder(getSherlockActivity()).setCancelable(true);
        ArrayList<ItemMenu> aMenuItems = new ArrayList<ItemMenu>();
		// The menu has one entry, so only position 0 is reachable in the click handler below.
		aMenuItems.add(new ItemMenu(getString(R.string.share_email), R.drawable.ic_share_email, 1));
		final ItemMenu[] aMItem = aMenuItems.toArray(new ItemMenu[aMenuItems.size()]);
		@SuppressWarnings("unchecked")
		ListAdapter adapter = new ArrayAdapter(getSherlockActivity(), R.layout.item_menu_more, aMItem) {
        	ViewHolder holder;
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        LayoutInflater inflater = (LayoutInflater) getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        // Rows use the holder pattern, and the text and icon come from aMItem by position.
		        if (convertView == null) {
		            convertView = inflater.inflate(R.layout.item_menu_more, null);
		            holder = new ViewHolder();
		            holder.title = (PFTextView) convertView.findViewById(R.id.contextmenu_share_text);
		            holder.icon = (ImageView) convertView.findViewById(R.id.contextmenu_share_icon);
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
		        ImageView  icon;
		    }
		};
		
        ad.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialoginterface, int position) {
				switch (position) {
				case 0:
					showShareEmailDialog();
					MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("board_share_email_click", null);
				break;
				// Any position other than 0 shows a feature-not-enabled dialog.
				default:
					((BriveLinApplication)getSherlockActivity().getApplication()).onCreateDialog(getSherlockActivity(), R.string.login_alert_title_beta_version, R.string.login_alert_feature_not_enabled, R.string.login_alert_continue, null);
					break;
					
				}
			}
        });
        
        ad.show();
	}
	
	/**
	 * Column indices for PROJECTION: REVISION 0 is "revision", ID 1 is "items._id", up to
	 * STATE_UPLOAD 8, which is "item_state_upload"; each index must stay in line with the array
	 * order.
	 */
	public interface ItemsQuery {
	    int MONTH_TOKEN = 0;
		int REVISION = 0;
		int ALL_TOKEN = 1;
		int ID = 1;
	    int CREATED = 2;
	    int LOCAL = 3;
	    int WIDTH = 4;
	    int HEIGHT = 5;
	    int CAPTION = 6;
	    int ITEM_ID = 7;
	    int STATE_UPLOAD = 8;

		String[] PROJECTION = {
	    	"revision",
	    	"items._id",
	    	"item_created",
	    	"item_local_id",
	    	"item_width", 
	    	"item_height",
	    	"item_caption",
	    	"item_id",
	    	"item_state_upload"
	    };
	}
	
	public static class ItemMenu {
		 public final String text;
		 public final int icon;
		 public final int action;
		 /**
		  * The boxed icon and action are unboxed here, so null for either would throw.
		  */
		 public ItemMenu(String text, Integer icon, Integer action) {
		     this.text = text;
		     this.icon = icon;
		     this.action = action;
		 }
		 @Override
		 public String toString() {
		     return text;
		 }
	}
}
