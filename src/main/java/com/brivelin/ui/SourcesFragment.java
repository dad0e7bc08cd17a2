/*
 * Shows the user's connected sources as a two-column grid of cover tiles, each with its item count
 * and the age of its newest item, plus an action bar spinner that jumps to one source. The sources
 * come from BriveLinCentral, and each one is counted through a content provider query. The grid
 * list and the spinner labels are rebuilt together whenever updateFront runs. When no facebook
 * source exists, a placeholder tile with id -1 starts a Facebook login. After the Graph "me"
 * request, the account is registered with the server, the user data is fetched again and stored in
 * BriveLinCentral, and the screen is rebuilt.
 */
package com.brivelin.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.brivelin.R;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Skeleton;
import com.brivelin.model.Source;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.StatusResponseHandler;
import com.brivelin.network.http.SyncHttpClient;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.ui.widgets.PFDialogProgress;
import com.brivelin.ui.widgets.PFTextView;
import com.brivelin.utils.Constants;
import com.brivelin.utils.ImageCache;
import com.brivelin.utils.ImageFetcher;
import com.brivelin.utils.MixPanelUtils;
import com.brivelin.utils.TimeAgo;
import com.brivelin.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class SourcesFragment extends SherlockFragment
{
	/**
	 * Replaced by each updateFront call, so onResume and the login success path always act on the
	 * newest instance.
	 */
	private SourcesAdapter oSourcesAdapter;
	/**
	 * Loads tile covers from either server URLs or MediaStore URIs; onCreateView must create it
	 * before onResume, onPause or onDestroy touch it.
	 */
	private ImageFetcher mImageFetcher;
	private GridView oSourcesGridView;
	private View mRootView;
	/**
	 * Opened once the Facebook user is known, and dismissed by either outcome of
	 * oServiceRestResponse.
	 */
	private PFDialogProgress dLoadProgress = null;
	/**
	 * Spinner labels shared with NavAdapter, which keeps this same list. Each SourcesAdapter
	 * clears and refills it, so the spinner reflects the last rebuild.
	 */
	private ArrayList<CharSequence> aNavSources = new ArrayList<CharSequence>();
	/**
	 * Assigned inside the SourcesAdapter constructor, so it stays null until the first adapter is
	 * built.
	 */
	private IcsSpinner spinner;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
		// Custom-view mode drops the default title. The centered title layout set next is later
		// swapped for the spinner view when updateFront builds the adapter.
		getSherlockActivity().getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSherlockActivity().getSupportActionBar().setCustomView(R.layout.actionbar_title_center);
		getSherlockActivity().getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(true);
		getSherlockActivity().getSupportActionBar().setIcon(R.drawable.ic_action_menu);
		
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "cache");
	    cacheParams.setMemCacheSizePercent(getActivity(), .25f); // Set memory cache to 25% of mem class
	    
		mImageFetcher = new ImageFetcher(getSherlockActivity(), 500);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
		
		// Inflated with no parent, so the root's layout params are not resolved against the
		// container.
		mRootView = inflater.inflate(R.layout.fragment_sources, null);
		oSourcesGridView = (GridView) mRootView.findViewById(R.id.sources_gridview);
		// Needs oSourcesGridView assigned first, because updateFront sets the adapter and click
		// listener on it.
		updateFront();	
		return mRootView;
    }
	
	/**
	 * Rebuilds the adapter from the current BriveLinCentral data. Its constructor also rebuilds
	 * the nav spinner and replaces the action bar custom view set in onCreateView.
	 */
	public void updateFront()
	{
		oSourcesAdapter = new SourcesAdapter(getSherlockActivity());
		oSourcesGridView.setAdapter(oSourcesAdapter);
		oSourcesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
			int position, long id)
			{	
				// Item ids come from SourcesItem.id. The placeholder tile is built with -1, so a
				// negative id starts the login instead of opening a board.
				if (id >= 0)
				{			
					MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("sources_source_click", null);
					Intent i_sources = new Intent(getActivity(), SourcesBoardActivity.class);
					i_sources.putExtra("extra_external_id", id);
					startActivity(i_sources);		
					
					getSherlockActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
				} 
				else 
				{
					onClickFacebookLogin();
				}
		}});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Moving back to position 0 shows the all-sources entry again, and onItemSelected ignores
		// that position, so no board is opened.
		if (spinner!=null)
			spinner.setSelection(0);
		
		// Lets the fetcher resume the work that onPause told it to abandon.
		mImageFetcher.setExitTasksEarly(false);
		oSourcesAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pending loads are asked to stop early and the cache is written out while the fragment is
		// hidden. The cache is closed for good only in onDestroy.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mImageFetcher.closeCache();
	}
	
	/**
	 * Building one is the whole refresh: its constructor loads all data, fills the tile list and
	 * the spinner labels, and installs the spinner.
	 */
	private class SourcesAdapter extends BaseAdapter
	{
		private List<SourcesItem> aSources = new ArrayList<SourcesItem>();
		private LayoutInflater mInflater;
		/**
		 * True when BriveLinCentral already holds a source named facebook. It decides whether the
		 * placeholder tile exists and how spinner positions map to tiles.
		 */
		private boolean facebook;
		
		public SourcesAdapter(Context ctx)
		{
			super();
			mInflater = LayoutInflater.from(ctx);

			List<Source> aOriginalSources = BriveLinCentral.getInstance().getData().sources;
			
			facebook = false;
			for (int i=0;i<aOriginalSources.size();i++)
			{
				if (aOriginalSources.get(i).name.equals("facebook"))
				{
					facebook = true;
				}
			}
			
			// The placeholder is added before any real source, so it sits at grid position 0.
			if (!facebook) 
			{
				SourcesItem s = new SourcesItem(-1l, "facebook", 0, 0, System.currentTimeMillis(),0,0);
				aSources.add(s);
			}
			
			//add nav source 
			aNavSources.clear();
			// Column order matters: the SourcesItem built below reads index 1 as the upload state,
			// 2 as the local id, 3 as the created time and 4 as the item id.
			String[] projection = 
	        { 
					"items._id", 
					"item_state_upload",
					"item_local_id",
					"item_created",
					"item_id"
	        };
	        
			// This entry is spinner position 0, which onItemSelected ignores.
			aNavSources.add(getString(R.string.sources_all_sources));

	        for (int index=0;index<aOriginalSources.size();index++)
	        {
		        // loadInBackground runs the query on the calling thread, so building the adapter
		        // costs one provider query per source. The item_created DESC order puts the newest
		        // item first.
		        Cursor c = new CursorLoader(getActivity(), BriveLinContract.Sources.buildSourceUri(String.valueOf(aOriginalSources.get(index).id)),
		        		projection, "item_deleted=0", null, "item_created DESC").loadInBackground();
		        
		        // A source with no undeleted items gets neither a tile nor a spinner entry. This
		        // keeps both lists in the same order, which the index mapping in onItemSelected
		        // depends on.
		        if ((c!=null) && (c.getCount() > 0)) 
		        {
					c.moveToFirst();
			        // After moveToFirst the cursor sits on the newest item. Its created time
			        // becomes the subtitle and its ids pick the cover, while the count covers
			        // every undeleted item of the source.
			        SourcesItem item = new SourcesItem(aOriginalSources.get(index).id, aOriginalSources.get(index).name, c.getCount(), c.getLong(3), c.getLong(2),c.getLong(4),c.getInt(1));
			        aSources.add(item);
			        aNavSources.add(Utils.capitalize(aOriginalSources.get(index).name));
		        }

		        // Closed whether or not it had rows.
		        if (c!=null)
		            c.close();
	        }
			
			// NavAdapter reads from aNavSources itself rather than from the ArrayAdapter's own
			// list.
			ArrayAdapter<CharSequence> list = new NavAdapter(getSherlockActivity(),R.layout.spinner_dropdown_item_header, aNavSources);
			list.setDropDownViewResource(R.layout.spinner_dropdown_item);
	        
	        View mMenuCustomNav = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.actionbar_board, null);
			spinner = (IcsSpinner) mMenuCustomNav.findViewById(R.id.spinner);
			spinner.setAdapter(list);
	
			spinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() 
			{	
				@Override
				public void onItemSelected(IcsAdapterView<?> arg0, View arg1, final int position, long arg3)
				{
					// With no placeholder (facebook true), spinner entry 1 is aSources[0], so one
					// is subtracted. With the placeholder at aSources[0], entry 1 is aSources[1]
					// and no shift is needed. For example, if facebook and flickr sources both
					// hold items, position 2 opens aSources[1], the flickr tile.
					if (position!=0)
					{
						MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("sources_topbar_selected", null);
						Intent i_sources = new Intent(getActivity(), SourcesBoardActivity.class);
						int iSourceIndex = position;
						if (facebook)
						{
							iSourceIndex--;
						}
						i_sources.putExtra("extra_external_id", aSources.get(iSourceIndex).id);
						startActivity(i_sources);
						
						getSherlockActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
					}
				}

				@Override
				public void onNothingSelected(IcsAdapterView<?> arg0) {}		
			});	
	        
			getSherlockActivity().getSupportActionBar().setCustomView(mMenuCustomNav,  new ActionBar.LayoutParams(Gravity.CENTER));
		}

		@Override
		public int getCount() 
		{
			return aSources.size();
		}

		@Override
		public Object getItem(int position)
		{
			return aSources.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return aSources.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
            // A fresh row is inflated on every call and convertView is not used, so each bind
            // repeats the sizing below.
            View view = mInflater.inflate(R.layout.item_square_gridview, null);	         
            PFTextView title = (PFTextView) view.findViewById(R.id.square_item_title);
            PFTextView subtitle = (PFTextView) view.findViewById(R.id.square_item_subtitle);
            ImageView image = (ImageView) view.findViewById(R.id.square_item_imageview);
            PFTextView count = (PFTextView) view.findViewById(R.id.square_item_count);
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.square_item_count_layout);	
            LinearLayout layoutHeader = (LinearLayout) view.findViewById(R.id.square_header_title);
                            
            // Two tiles per row: 30 dp of margins come off the screen width and the rest is
            // halved. At 720 px wide and density 2, margins are 60 px and each tile is 330 px, so
            // the cover is 330 by 330.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int margins = (int)(metrics.density * 30);
            int width = (metrics.widthPixels - margins) / 2;
            
            ViewGroup.LayoutParams params = title.getLayoutParams();
            
            // The same params object is given to both title and subtitle, so both take the tile
            // width.
            params.width = width;
            title.setLayoutParams(params);
			subtitle.setLayoutParams(params);
			
            title.setText(Utils.capitalize(aSources.get(position).content));
            
            RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams)image.getLayoutParams();
            imageParams.width = width;
            imageParams.height = width;
            image.setLayoutParams(imageParams);

            // The count bar spans the tile width, pinned to the bottom right with 10 px below it.
            RelativeLayout.LayoutParams paramsCount = new RelativeLayout.LayoutParams(width,RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramsCount.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsCount.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            paramsCount.setMargins(0, 0, 0, 10);
            layout.setLayoutParams(paramsCount);
            
            // Only the placeholder reaches this branch, because it exists only when facebook is
            // false. It shows a plain Facebook-colored square and a login hint instead of the
            // count and the age.
            if ((aSources.get(position).content == "facebook") && !facebook)
            {
                image.setBackgroundColor(getSherlockActivity().getResources().getColor(R.color.color_facebook));
                image.setImageDrawable(null);

                count.setVisibility(View.GONE);
                count.setBackgroundColor(Color.TRANSPARENT);
                layoutHeader.setBackgroundColor(Color.TRANSPARENT);
                subtitle.setText(getString(R.string.tap_for_login));
            } 
            else
            {
        		// The subtitle is the age of the source's newest item, taken from its created
        		// time.
        		layout.setVisibility(View.VISIBLE);
        		count.setText(String.valueOf(aSources.get(position).count));
        		subtitle.setText(TimeAgo.time(aSources.get(position).time, getActivity(),false));
        		
        		// Zero loads the cover from the server's medium rendition for that item. Any other
        		// value loads the local MediaStore image through item_local.
        		if (aSources.get(position).state == 0)
        		{
            		// The URL is built from the signed-in user's id and the newest item's server
            		// id; "/medium" is appended below.
            		String url = BriveLinRestClient.getAbsoluteUrl(String.format("users/%1$s/images/%2$s/raw", BriveLinCentral.getInstance().getData().user.userId, aSources.get(position).item_id));
            		mImageFetcher.loadImage(url + "/" + "medium", image);
         		} 
        		else 
        		{
        			//now get the image !
            		mImageFetcher.loadImage(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(String.valueOf(aSources.get(position).item_local)).build(), image);
        		}
            }
		
			return view;
		}  
	}
	
	/**
	 * A synchronous client whose failure hook shows the no-network dialog when the fragment is
	 * still attached, and then returns null.
	 */
	class SyncClient extends SyncHttpClient 
	{
		@Override
		public String onRequestFailed(Throwable error, String content)
		{
			if (getSherlockActivity()!=null)
	        	((BriveLinApplication)getSherlockActivity().getApplication()).onCreateDialog(getSherlockActivity(), R.string.login_alert_title_error, R.string.login_alert_no_network, R.string.login_alert_continue, null);
			return null;
		}
	}
	
	/**
	 * Receives session changes after openForRead. An exception or a session that is not open is
	 * tracked as a cancel; an open session triggers a Graph "me" request.
	 */
	Session.StatusCallback statusCallback = new Session.StatusCallback() 
    {
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
	        if (exception == null) 
	        {
	            if (session.isOpened()) 
	            {
                    // Runs on the active session that onClickFacebookLogin installed.
                    Request request = Request.newMeRequest(Session.getActiveSession(), 
                    new Request.GraphUserCallback() 
                    {
						@Override
						public void onCompleted(GraphUser user, Response response)
						{
							if (user!=null)
							{					
								if ((SourcesFragment.this.getSherlockActivity()!=null))
									MixPanelUtils.getInstance(SourcesFragment.this.getSherlockActivity()).trackMixPanelEvent("sources_facebook_success", null);
								
								// Stays on screen until oServiceRestResponse dismisses it.
								dLoadProgress = PFDialogProgress.show(SourcesFragment.this.getSherlockActivity(), null, SourcesFragment.this.getString(R.string.loading), true, false);
								// Registers the Facebook account with the server, sending the user
								// id, token, username, name and app id. The reply arrives in
								// oServiceRestResponse.
								BriveLinRestClient.addService("facebook", String.valueOf(user.getId()), Session.getActiveSession().getAccessToken(), user.getUsername(), user.getName(), Session.getActiveSession().getApplicationId(), oServiceRestResponse);
							} 
							else 
							{							
								if ((SourcesFragment.this.getSherlockActivity()!=null))
									MixPanelUtils.getInstance(SourcesFragment.this.getSherlockActivity()).trackMixPanelEvent("sources_facebook_fail", null);
							}
						}
                    });
	                    
                    Request.executeBatchAsync(request);
            	} 
				else 
				{	
					if ((SourcesFragment.this.getSherlockActivity()!=null))
						MixPanelUtils.getInstance(SourcesFragment.this.getSherlockActivity()).trackMixPanelEvent("sources_facebook_cancel", null);
				}
			} 
			else 
			{
				if ((SourcesFragment.this.getSherlockActivity()!=null))
					MixPanelUtils.getInstance(SourcesFragment.this.getSherlockActivity()).trackMixPanelEvent("sources_facebook_cancel", null);
			}
		}
    };
    
    /**
     * Handles the server's reply to addService from the Graph callback.
     */
    StatusResponseHandler oServiceRestResponse = new StatusResponseHandler() 
    {
		@Override
		public void onSuccess(JsonElement response)
		{	
			if (dLoadProgress!=null)
				dLoadProgress.dismiss();
			
			// After the service is added, the full user data is fetched again so the new source
			// appears. The request is synchronous and authorized with the stored bearer token.
			SyncClient clientsync = new SyncClient();
			clientsync.addHeader("Authorization", "Bearer " + BriveLinCentral.getInstance().getData().accessToken);
			JsonElement jData = clientsync.get(BriveLinRestClient.getAbsoluteUrl(String.format("users/%1$s", BriveLinCentral.getInstance().getData().user.userId)));
			
			if (jData!=null)
			{
				Gson gson = new Gson();
				Skeleton data = gson.fromJson(jData, Skeleton.class);
				
				// Stored before the attach check, so BriveLinCentral is updated even when the
				// fragment is gone.
				BriveLinCentral.getInstance().setData(data);
				// A screen left meanwhile shows the new source when it is built again.
				if (getSherlockActivity() == null)
					return;
				// updateFront touches views, so it runs on the UI thread and builds a new adapter
				// from the data just stored.
				getSherlockActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{			
						updateFront();
						oSourcesAdapter.notifyDataSetChanged();
					}
				});		
			}
		}

		@Override
		public void onFailure(Throwable e)
		{
			if (dLoadProgress!=null)
				dLoadProgress.dismiss();
			
			e.printStackTrace();
        
			// A storage violation gets the other-user message; any other failure is shown as no
			// network.
			if (e instanceof StatusResponseHandler.StorageViolationException) 
			{
				if (getSherlockActivity()!=null)
				{
					((BriveLinApplication)getSherlockActivity().getApplication()).onCreateDialog(getSherlockActivity(), R.string.login_alert_title_error, R.string.login_alert_other_user, R.string.login_alert_continue, null); 
				}
			}
			else 
			{
				if (getSherlockActivity()!=null)
				{
					((BriveLinApplication)getSherlockActivity().getApplication()).onCreateDialog(getSherlockActivity(), R.string.login_alert_title_error, R.string.login_alert_no_network, R.string.login_alert_continue, null); 
				}
			}
		}
    };
	
	/**
	 * Called from the placeholder tile's click.
	 */
	private void onClickFacebookLogin() 
	{	
		MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("sources_facebook_click", null);
		
		// A new Session is built on each call with the app's Facebook id. If it is already open,
		// its token is cleared first so the login starts fresh.
		Session session = new Session.Builder(getSherlockActivity()).setApplicationId(getString(R.string.app_facebook_id)).build();
	    if (session.isOpened()) 
	    {
	        session.closeAndClearTokenInformation();
	    }
	    
	    // Made active before opening, so the Graph request and onActivityResult reach this same
	    // session.
	    Session.setActiveSession(session);
        
	    Session.OpenRequest request = new Session.OpenRequest(this).setCallback(statusCallback);
	    request.setPermissions(Arrays.asList(Constants.APP_FACEBOOK_PERMISSIONS));		
	    // Opening for read with this fragment as host sends the login result back to
	    // onActivityResult below.
	    session.openForRead(request);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result lets the active session finish opening and call statusCallback.
		Session.getActiveSession().onActivityResult(getSherlockActivity(), requestCode, resultCode, data);
	}
	
    /**
     * Adapter for the spinner: the closed spinner uses the header layout, and the dropdown rows
     * use padded items.
     */
    public class NavAdapter extends ArrayAdapter<CharSequence> 
    {
    	/**
    	 * Fallback padding; the constructor replaces it with padding_topboard.
    	 */
    	private int value = 10;
		private LayoutInflater mInflater;
		private ArrayList<CharSequence> mObjects = null;	 

        public NavAdapter(Context context, int textViewResourceId, ArrayList<CharSequence> objects) 
        {
            // The base list stays empty. Count, items and row text come from mObjects, which is the
            // shared aNavSources list.
            super(context, textViewResourceId);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mObjects = objects;
            value = (int)context.getResources().getDimension(R.dimen.padding_topboard);
        }
 
        @Override
        public int getCount()
        {
            return mObjects.size();
        }
 
        @Override
        public long getItemId(int position) 
        {
            // Labels have no ids of their own, so the position serves as the id.
            return position;
        }
 
        @Override
        public CharSequence getItem(int position)
        {
            return mObjects.get(position);
        }
 
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            final CharSequence siteLink = mObjects.get(position);
            PFTextView site = (PFTextView)mInflater.inflate(R.layout.spinner_dropdown_item, null);
            site.setText(siteLink);
            // The same padding goes on all four sides of each dropdown row.
            site.setPadding(value, value, value, value);
            return site; 
        }
 
        public View getView(int position, View convertView, ViewGroup parent) 
        {
 
            View view = mInflater.inflate(R.layout.spinner_dropdown_item_header, null);
            CharSequence i = mObjects.get(position);
 
            PFTextView tt = (PFTextView) view.findViewById(android.R.id.text1);
            tt.setText(i);
            return view;
        }
    }	
	
    /**
     * One grid tile: the source id and name, its item count, and the newest item's time, local
     * MediaStore id, server item id and upload state, which decides where the cover comes from.
     */
    private class SourcesItem 
    {
      long id;
      String content;
      long time;
      long item_local;
      long item_id;
      int count;
      int state;

      SourcesItem(long idsource, String caption, int count, long timestamp, long local, long itemid, int statecover) 
      {
    	id=idsource;
        content = caption;
        this.count = count;
        time = timestamp;
        item_local = local;
        item_id=itemid;
        this.state = statecover;
      }
    }
	
	/**
	 * Holds the views of one grid tile.
	 */
	static class ViewHolder 
	{
		PFTextView title;
		PFTextView subtitle;
		PFTextView count;
		ImageView image;
		LinearLayout layout;
	}  
	
	/**
	 * Orders SourcesItem newest first. With times 200 and 100, compare returns -1, so 200 goes
	 * first; equal times return 0.
	 */
	public class timeComparable implements Comparator<SourcesItem> 
	{
		@Override
		public int compare(SourcesItem o1, SourcesItem o2) 
		{
			return o1.time > o2.time ? -1 : (o1.time == o2.time ? 0 : 1);
		}
	}
}
