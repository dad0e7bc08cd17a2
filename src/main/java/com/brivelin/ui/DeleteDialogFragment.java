/*
 * Shows a confirmation dialog for deleting the selected items, with the first selected item's
 * image in the header. Creating the view always starts a cursor loader on that item, and the
 * loader's callback chooses a server or device image. The delete button shows a progress dialog
 * and runs DeleteTask, which sends one authorized DELETE per item through SyncClient and stops at
 * the first failure. DeleteTask removes each local item row once its server call has returned a
 * response. On success a "close_photo" broadcast is sent and the dialog dismissed; on failure an
 * error dialog is shown, and the image fetcher's cache follows the fragment's resume, pause and
 * destroy.
 */
package com.brivelin.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.google.gson.JsonElement;
import com.brivelin.R;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.StatusResponseHandler;
import com.brivelin.network.http.SyncHttpClient;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.ui.widgets.PFButton;
import com.brivelin.ui.widgets.PFDialogProgress;
import com.brivelin.utils.ImageCache;
import com.brivelin.utils.ImageFetcher;
import com.brivelin.utils.MixPanelUtils;
import com.brivelin.utils.SelectionTemp;

/**
 * The items to delete and the one to preview both come from SelectionTemp, which the preview reads
 * on the main thread and DeleteTask reads on a background thread.
 */
public class DeleteDialogFragment extends SherlockDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private ImageView mImageCentral;
    private ImageFetcher mImageFetcher;

    private PFDialogProgress dLoadProgress = null;

    private ContentResolver resolver;
    /**
     * One client per dialog, shared by every DeleteTask run; its failure hook always returns null,
     * which the task reads as a failed request.
     */
    private SyncClient clientsync = new SyncClient();
    
    /**
     * Written by DeleteTask on its background thread with each item id in turn. It is 0 until the
     * first run, and afterwards it holds the last id tried.
     */
    private long itemId;
    
    /**
     * No arguments are passed. The selection has to be set before the dialog is shown and must
     * hold at least one id, because the loader reads its first entry.
     */
    static DeleteDialogFragment newInstance() {
        DeleteDialogFragment f = new DeleteDialogFragment();
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Kept in a field because DeleteTask deletes local rows from its background thread.
        resolver = getSherlockActivity().getContentResolver();
        // The style is set in onCreate, before the dialog and its view are built, so that it takes
        // effect.
        setStyle(SherlockDialogFragment.STYLE_NO_FRAME, R.style.Theme_Sherlock_Dialog);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.dialogfragment_image_delete, null);
    	
        // Fetches and resizes bitmaps loaded from network
        final ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams(getActivity(), "cache");
        cacheParams.setMemCacheSizePercent(getActivity(), 0.25f); // Set memory cache to 25% of app memory

        mImageFetcher = new ImageFetcher(getSherlockActivity(), 150);
        mImageFetcher.setLoadingImage(R.drawable.empty_photo);
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
        
        mImageCentral = (ImageView)mRootView.findViewById(R.id.delete_header_image);
      
        PFButton mCancelButton = (PFButton) mRootView.findViewById(R.id.delete_button_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Records a tracking event and closes; nothing is deleted on cancel.
				MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("dialog_delete_cancel_click", null);
				dismiss();
			}
		});

        PFButton mDeleteButton = (PFButton) mRootView.findViewById(R.id.delete_button_delete);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("dialog_delete_delete_click", null);
				// This progress dialog stays up until DeleteTask's onPostExecute dismisses it.
				dLoadProgress = PFDialogProgress.show(getSherlockActivity(), null, getString(R.string.loading), true, false);
				
            	DeleteTask task = new DeleteTask();
        		task.execute();				
			}
		});
        

        // The loader is started with no check, so SelectionTemp must hold at least one id when the
        // view is created; onCreateLoader reads its first entry.
        getLoaderManager().initLoader(0, null, this);
                
        return mRootView;
    }
    
    
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {		
		// Queries the first selected item by its item id with no sort order; only the first
		// returned row is used.
		return new CursorLoader(getSherlockActivity(), BriveLinContract.Items.buildItemItemIdUri(String.valueOf(SelectionTemp.getSelection().get(0))),
				PhotoViewActivity.ItemsQuery.PROJECTION, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Returns when the fragment is no longer attached or no cursor came back; an empty cursor
        // also leaves the loading image in place.
        if (getSherlockActivity() == null ||  cursor==null ) {
            return;
        }
        
        if(cursor.getCount()>0){
        	// Only the first row is shown.
        	cursor.moveToFirst();
        	
            mImageCentral.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // A zero state loads the medium rendition from the server, by the item id. Any other
            // value loads from the device media store, by the local id.
            if(cursor.getLong(PhotoViewActivity.ItemsQuery.ITEM_STATE)==0){
    			String photourl = BriveLinRestClient.getAbsoluteUrl(String.format("users/%1$s/images/%2$s/raw", 
    					BriveLinCentral.getInstance().getData().user.userId,
    					cursor.getString(PhotoViewActivity.ItemsQuery.ITEM_ID)));
    			
                // For user 5 and item 42 this loads the absolute form of
                // users/5/images/42/raw/medium.
                mImageFetcher.loadImage(photourl+"/"+"medium", mImageCentral);
            } else {            	
            	mImageFetcher.loadImage(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
            			.appendPath(cursor.getString(PhotoViewActivity.ItemsQuery.ITEM_LOCAL_ID)).build(), mImageCentral);
            }

        }
	}	
	
	/**
	 * Nothing to release, because the cursor is only read inside onLoadFinished and is never
	 * stored.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {}
    
    @Override
    public void onResume() {
        super.onResume();
        // Undoes the early exit set in onPause so that image loads run again.
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops pending image work and writes out the cache while the dialog is hidden; onDestroy
        // closes the cache for good.
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageFetcher.closeCache();
    }
    
    /**
     * Sends the "close_photo" broadcast before dismissing, so receivers can close the photo
     * screens behind this dialog. It goes through the application, so it is sent also after the
     * screen was left or rotated, when only an attached dialog is dismissed.
     */
    public void finishActivity() {
    	Intent intent = new Intent("close_photo");
		BriveLinApplication.getInstance().sendBroadcast(intent);
		
		if (getSherlockActivity() != null)
			dismiss(); 
    }
    
	StatusResponseHandler oDeleteRestResponse = new StatusResponseHandler() {
		public void onSuccess(JsonElement response) {
			if (dLoadProgress != null) {
				dLoadProgress.dismiss();
			}

			ContentValues updateValues = new ContentValues();
    		updateValues.put("item_state_upload", 0);
    		updateValues.put("item_deleted", 1);
            resolver.update(BriveLinContract.Items.CONTENT_URI, updateValues, "item_id=" + itemId, null);            	                	            
            
            resolver.delete(BriveLinContract.Labels.CONTENT_URI, "label_item_id=" + itemId, null);

            // Get id source
            long idSource = 0;
            Cursor cursor = resolver.query(BriveLinContract.Items.buildItemItemIdUri(String.valueOf(itemId)),
            		PhotoViewActivity.ItemsQuery.PROJECTION,
            		null,
            		null,
            		null);
            
            if(cursor.getCount()!=0){
            	cursor.moveToFirst();
            	idSource=cursor.getLong(PhotoViewActivity.ItemsQuery.ID);
            	resolver.delete(BriveLinContract.Sources.CONTENT_URI, "source_item_id=" + idSource, null);
            }
            
        	
        	// Close activities
        	finishActivity();


		}

		public void onFailure(Throwable error) {
			if (dLoadProgress != null) {
				dLoadProgress.dismiss();
			}
			
			error.printStackTrace();
	        BriveLinApplication app = (BriveLinApplication) getSherlockActivity().getApplication();
	        app.onCreateDialog(getSherlockActivity(), R.string.login_alert_title_error, 
	        		R.string.login_alert_no_network, R.string.login_alert_continue, null);

		}
	};
    
    class DeleteTask extends AsyncTask<Void, Void, Long> {

        public DeleteTask() {
        }

        protected Long doInBackground(Void... arg0) {
            // The access token is read again on every run, so a token that changed after the
            // dialog opened is used.
            clientsync.addHeader("Authorization", "Bearer "+BriveLinCentral.getInstance().getData().accessToken);

            // Items are deleted one at a time in selection order, and the first null response
            // returns 1 at once. With selection [12, 15] and a failure on 15, item 12 is removed
            // on both sides and item 15 on neither.
            for (int n = 0; n < SelectionTemp.getSelection().size(); n++) { 
            	itemId = SelectionTemp.getSelection().get(n);
            	
                String url = String.format("users/%1$s/images", BriveLinCentral.getInstance().getData().user.userId);
                // For user 5 and item 12 this is the absolute form of users/5/images/12.
                final String deleteUrl = BriveLinRestClient.getAbsoluteUrl(url) + "/" + itemId;
        	    
        	    JsonElement oResponse = clientsync.delete(deleteUrl);

        	    if(oResponse==null){
        	    	return 1L;
        	    }
        	    
        	    // Runs only after the server answered, so a failed request leaves the local row in
        	    // place.
        	    resolver.delete(BriveLinContract.Items.CONTENT_URI, "item_id=" + itemId, null);            	    
            }

        	// 0 means every item was deleted; an empty selection also returns 0.
        	return 0L;
        }

        protected void onPostExecute(Long result) {        	
        	
        	// The progress dialog is dismissed whatever the outcome. On 0 the screen closes;
        	// otherwise the no-network error is shown, while the screen is there, and this dialog
        	// stays open.
        	if (dLoadProgress != null) {
        		dLoadProgress.dismiss();
            }        	

        	if(result==0){
        		finishActivity();
        	} else if (getSherlockActivity() != null) {
	            BriveLinApplication app = (BriveLinApplication) getSherlockActivity().getApplication();
	            app.onCreateDialog(getSherlockActivity(), R.string.login_alert_title_error, 
	            		R.string.login_alert_no_network, R.string.login_alert_continue, null);
        	}
        }
        
    }
    
    /**
     * Always returns null, so DeleteTask sees every failed request as a null response. A
     * LabelAlreadyExistsException is passed over silently, and any other failure has its stack
     * trace printed.
     */
    class SyncClient extends SyncHttpClient {
    	   @Override
    	   public String onRequestFailed(Throwable t, String response) {
    		      if (t instanceof StatusResponseHandler.LabelAlreadyExistsException) {        	  
    		      } else {
    		         t.printStackTrace();
    		      }
    	      return null;
    	   }
    	}
    
}
