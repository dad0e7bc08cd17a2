/*
 * Shows a frameless dialog that asks for an email address and shares the items held by
 * SelectionTemp to it. Send checks the address, records an analytics event, opens a loading dialog
 * in dLoadProgress and calls BriveLinRestClient.shareItems with oShareRestResponse. That handler
 * closes the loading dialog, then either shows a sent message and closes this fragment, or shows a
 * network error.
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
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.StatusResponseHandler;
import com.brivelin.ui.widgets.PFButton;
import com.brivelin.ui.widgets.PFDialogProgress;
import com.brivelin.utils.MixPanelUtils;
import com.brivelin.utils.SelectionTemp;
import com.brivelin.utils.Utils;

public class ShareDialogFragment extends SherlockDialogFragment
{
	/**
	 * Set just before the share request starts; the handler closes it on both outcomes and tests
	 * for null first.
	 */
	private PFDialogProgress dLoadProgress=null;

	private EditText mEmailText;
	StatusResponseHandler oShareRestResponse = new StatusResponseHandler() {
	    @Override
	    public void onSuccess(JsonElement response)
	    {
			if (dLoadProgress != null)
				dLoadProgress.dismiss();
			// The sent message and dismiss go through runOnUiThread, so they run on the UI thread
			// whatever thread calls onSuccess. onFailure shows its dialog directly.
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
	
	static ShareDialogFragment newInstance() {
		ShareDialogFragment f = new ShareDialogFragment();
		return f;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run in onCreate, before the dialog is built, for the no-frame style to take effect.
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
					// The blank test trims, but checkEmail and later shareItems both get the
					// untrimmed text. For example, input of two spaces fails the blank test and
					// shows the email error dialog.
					if (mEmailText.getText().toString().trim().length() == 0 || !Utils.checkEmail(mEmailText.getText().toString()))
					{
						((BriveLinApplication)getSherlockActivity().getApplication()).onCreateDialog(getSherlockActivity(), R.string.login_alert_title_error, R.string.login_alert_email_error, R.string.login_alert_continue, null);
					}
					else
					{
						MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("dialog_share_email_sent_click", null);
				    	dLoadProgress = PFDialogProgress.show(getSherlockActivity(), null, getString(R.string.loading), true, false);
						// The progress dialog is assigned before the request starts, so even a
						// fast response finds dLoadProgress set and can dismiss it.
						BriveLinRestClient.shareItems("email", SelectionTemp.getSelection(), mEmailText.getText().toString(), oShareRestResponse);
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
	    	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(mEmailText.getWindowToken(), 0);
		}
}
