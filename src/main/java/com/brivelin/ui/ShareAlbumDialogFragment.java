/*
 * Shows a frameless dialog that asks for an email address, checks it and records an analytics
 * event when either button is pressed. A valid address opens a loading dialog held in
 * dLoadProgress. oShareRestResponse closes that dialog, then either shows a sent message and
 * closes this fragment, or shows a network error.
 */
package com.brivelin.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.google.gson.JsonElement;
import com.brivelin.R;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.network.http.StatusResponseHandler;
import com.brivelin.ui.widgets.PFButton;
import com.brivelin.ui.widgets.PFDialogProgress;
import com.brivelin.utils.MixPanelUtils;
import com.brivelin.utils.Utils;

public class ShareAlbumDialogFragment extends SherlockDialogFragment
{
	/**
	 * Null until a valid address is submitted, so both handler branches test it before dismissing.
	 */
	private PFDialogProgress dLoadProgress=null;

	private EditText mEmailText;
	StatusResponseHandler oShareRestResponse = new StatusResponseHandler() {
	    @Override
	    public void onSuccess(JsonElement response)
	    {
			if (dLoadProgress != null)
				dLoadProgress.dismiss();
			// The sent message and this fragment's dismiss are posted through runOnUiThread, so
			// they run on the UI thread whichever thread calls onSuccess.
			getSherlockActivity().runOnUiThread(new Runnable()
			{			
				public void run()
				{
					((BriveLinApplication)getSherlockActivity().getApplication()).onCreateDialog(getSherlockActivity(), R.string.share_email_sent_title, R.string.share_email_sent, R.string.login_alert_continue, null);
					dismiss();
				}
			});
	    }
	    @Override
	     public void onFailure(Throwable e)
	     {
	    	if (dLoadProgress != null)
				dLoadProgress.dismiss();
	    	((BriveLinApplication)getSherlockActivity().getApplication()).onCreateDialog(getSherlockActivity(), R.string.login_alert_title_error, R.string.login_alert_no_network, R.string.login_alert_continue, null);        	
	     }
	};
	
	static ShareAlbumDialogFragment newInstance() {
		ShareAlbumDialogFragment f = new ShareAlbumDialogFragment();
		return f;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle has to run in onCreate, before the DialogFragment builds its dialog, for the
        // frameless style to apply.
        setStyle(STYLE_NO_FRAME, R.style.Theme_Sherlock_Dialog);
    }
	
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View mRootView = inflater.inflate(R.layout.dialogfragment_share_email, null);
			PFButton mCancelButton = (PFButton) mRootView.findViewById(R.id.shareemail_button_cancel);
			mCancelButton.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("dialog_share_email_cancel_click", null);
	    			hideKeyboard();
	    			dismiss();
	    		}
	    	});
	
			PFButton mSaveButton = (PFButton) mRootView.findViewById(R.id.shareemail_button_reset);
			mSaveButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// Text that is blank after trimming, or that Utils.checkEmail rejects, gets an
					// error dialog. checkEmail receives the untrimmed text, so it alone decides
					// how surrounding spaces are treated.
					if (mEmailText.getText().toString().trim().length() == 0 || !Utils.checkEmail(mEmailText.getText().toString()))
					{
						((BriveLinApplication)getSherlockActivity().getApplication()).onCreateDialog(getSherlockActivity(), R.string.login_alert_title_error, R.string.login_alert_email_error, R.string.login_alert_continue, null);
					}
					else
					{
						MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("dialog_share_email_sent_click", null);
				    	dLoadProgress = PFDialogProgress.show(getSherlockActivity(), null, getString(R.string.loading), true, false);
				    }
					hideKeyboard();
				}
			});
			
			// The listeners read mEmailText only on a click, and a click can come only after this
			// view is returned, so setting the field last still leaves it ready for them.
			mEmailText = (EditText) mRootView.findViewById(R.id.shareemail_email_edittext);
			return mRootView;
		}
		private void hideKeyboard()
		{
	    	// Needs onCreateView to have set mEmailText and the fragment to still be attached to
	    	// an activity.
	    	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(mEmailText.getWindowToken(), 0);
		}
}
