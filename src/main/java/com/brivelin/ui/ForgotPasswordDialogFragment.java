/*
 * Asks for an account email and requests a password reset from the server. The reset button checks
 * the address locally, shows a progress dialog and calls BriveLinRestClient.resetPassword with
 * oResetRestResponse. The handler dismisses the progress dialog, then either shows a confirmation
 * and closes the fragment or shows an error alert. Both buttons hide the soft keyboard, which
 * relies on mEmailText having been set in onCreateView.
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
import com.brivelin.utils.Utils;

public class ForgotPasswordDialogFragment extends SherlockDialogFragment {

	private EditText mEmailText;

	/**
	 * Set only when a request is sent, so the handler checks it for null before dismissing.
	 */
	private PFDialogProgress dLoadProgress = null;

	static ForgotPasswordDialogFragment newInstance() {
		ForgotPasswordDialogFragment f = new ForgotPasswordDialogFragment();

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate, before the view is created, so the dialog gets the frameless style.
		setStyle(STYLE_NO_FRAME, R.style.Theme_Sherlock_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mRootView = inflater.inflate(R.layout.dialogfragment_resetpassword, null);

		PFButton mCancelButton = (PFButton) mRootView.findViewById(R.id.reset_button_cancel);

		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MixPanelUtils.getInstance(getActivity()).trackMixPanelEvent("login_forgotpassowrd_cancel_click",null);
				
				hideKeyboard();

				dismiss();
			}
		});

		PFButton mSaveButton = (PFButton) mRootView.findViewById(R.id.reset_button_reset);

		mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MixPanelUtils.getInstance(getActivity()).trackMixPanelEvent("login_forgotpassowrd_reset_click",null);

				// Blank input after trimming, or an address Utils.checkEmail rejects, shows an
				// alert and sends nothing; otherwise the untrimmed text is sent.
				if ((mEmailText.getText().toString().trim().length() == 0) || !Utils.checkEmail(mEmailText.getText().toString())) {
					((BriveLinApplication) getSherlockActivity().getApplication()).onCreateDialog(getSherlockActivity(), R.string.login_alert_title_error, R.string.login_alert_email_error, R.string.login_alert_continue, null);
				}
				else {
					dLoadProgress = PFDialogProgress.show(getSherlockActivity(), null, getString(R.string.loading), true, false);
					BriveLinRestClient.resetPassword(mEmailText.getText().toString(), oResetRestResponse);
				}

				hideKeyboard();
			}
		});

		// Assigned after the listeners are attached but before onCreateView returns, so it is set
		// before any click can reach them.
		mEmailText = (EditText) mRootView.findViewById(R.id.resetpassword_email_edittext);

		return mRootView;
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The email field's window token identifies which window's keyboard to close.
		imm.hideSoftInputFromWindow(mEmailText.getWindowToken(), 0);
	}

	StatusResponseHandler oResetRestResponse = new StatusResponseHandler() {

		@Override
		public void onSuccess(JsonElement response) {

			if (dLoadProgress != null)
				dLoadProgress.dismiss();

			// The alert, the tracking call and dismiss run through runOnUiThread, so they reach
			// the views on the main thread whatever thread the handler runs on.
			getSherlockActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((BriveLinApplication) getSherlockActivity().getApplication()).onCreateDialog(getSherlockActivity(), R.string.resetpassword_reset, R.string.resetpassword_email_sent, R.string.login_alert_continue, null);
					MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("login_forgotpassword_reset_success",null);
					dismiss();
				}
			});

		};

		@Override
		public void onFailure(Throwable e) {
			
			MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("login_forgotpassword_reset_fail",null);
			
			if (dLoadProgress != null)
				dLoadProgress.dismiss();

			// An unknown-user error gets the unknown-email alert; any other failure is shown as a
			// network error.
			if (e instanceof StatusResponseHandler.UnkwonUserException) {

				((BriveLinApplication) getSherlockActivity().getApplication()).onCreateDialog(getSherlockActivity(), R.string.login_alert_title_error, R.string.forgot_password_unknown_email, R.string.login_alert_continue, null);

			} 
			else {
				((BriveLinApplication) getSherlockActivity().getApplication()).onCreateDialog(getSherlockActivity(), R.string.login_alert_title_error, R.string.login_alert_no_network, R.string.login_alert_continue, null);
			}
		};

	};

}
