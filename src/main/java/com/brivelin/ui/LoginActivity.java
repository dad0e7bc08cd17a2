/*
 * Runs the start screen: it either skips straight to ActionActivity when BriveLinCentral can
 * restore saved data, or offers email/password login, Facebook login, sign-up and a password-reset
 * dialog. Email login validates the fields, shows a progress dialog, hides the form and calls
 * BriveLinRestClient.auth with oAuthRestResponse. Facebook login opens a Session with
 * statusCallback, fetches the Graph user, then calls BriveLinRestClient.login with
 * oServiceRestResponse. Both handlers dismiss the shared dLoadProgress, parse a Skeleton with Gson
 * into BriveLinCentral and open ActionActivity. When the server does not know a Facebook account,
 * its profile is forwarded to SignUpActivity as intent extras.
 */
package com.brivelin.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Window;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.brivelin.R;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Skeleton;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.StatusResponseHandler;
import com.brivelin.ui.widgets.PFButton;
import com.brivelin.ui.widgets.PFDialogProgress;
import com.brivelin.ui.widgets.PFEditText;
import com.brivelin.ui.widgets.PFTextView;
import com.brivelin.utils.Constants;
import com.brivelin.utils.MixPanelUtils;
import com.brivelin.utils.Utils;

import java.util.Arrays;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	/**
	 * Shown before each network request; both response handlers dismiss it on success and on
	 * failure, so it must be assigned before the request starts.
	 */
	private PFDialogProgress dLoadProgress = null;
	/**
	 * Filled by checkFields and reused by retryAuth, so a retry sends the last typed values; both
	 * are null until checkFields has run.
	 */
	private String email, password;
	/**
	 * Set by statusCallback before BriveLinRestClient.login fires, because oServiceRestResponse
	 * reads it to fill the sign-up extras when the account is unknown.
	 */
	private GraphUser userSend;
	/**
	 * Context used from the analytics and REST callbacks, which run outside onCreate.
	 */
	private Context myContext;

	/**
	 * Intent extra keys for the SignUpActivity intents: goSignUp sets only the email, while
	 * oServiceRestResponse sets all of them from the Facebook user.
	 */
	public static final String EXTRA_CANDIDATE_EMAIL 	= "candidate";
	public static final String EXTRA_CANDIDATE_FIRSTNAME= "firstname";
	public static final String EXTRA_CANDIDATE_LASTNAME = "lastname";
	public static final String EXTRA_CANDIDATE_VANITY 	= "vanity";
	public static final String EXTRA_CANDIDATE_NAME 	= "name";
	public static final String EXTRA_CANDIDATE_ID 		= "fbid";
	public static final String EXTRA_CANDIDATE_ACCESS 	= "access";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Action bar overlay, no title
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		// Register Gcm
		myContext = this;
		// These GCMRegistrar checks throw when the device or the manifest cannot support GCM, and
		// that ends onCreate at this point.
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);

		// Registration is requested only when no registration id is stored, so later launches do
		// not register again.
		if (!GCMRegistrar.isRegistered(this)) {
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		}

		// When saved data can be restored, the stored user is sent to analytics as super
		// properties and ActionActivity opens without the form. onCreate does not return here, so
		// the listeners below are still set on the finishing activity.
		if (BriveLinCentral.restoreData()) {
			Skeleton oSkeleton = BriveLinCentral.getInstance().getData();
			JSONObject oSuperProperties = new JSONObject();
			// A JSON error or a missing user is only logged, so navigation to ActionActivity still
			// happens.
			try {
				oSuperProperties.put("distinct_id", oSkeleton.user.userId);
				oSuperProperties.put("mp_name_tag", oSkeleton.user.username);
				MixPanelUtils.getInstance(myContext).addSuperProperties(oSuperProperties);
				MixPanelUtils.getInstance(this).trackMixPanelEvent("app_launched", null);
				MixPanelUtils.getInstance(myContext).trackMixPanelEvent("login_brivelin_success", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(this, ActionActivity.class);
			startActivity(intent);
			this.finish();
			// Zero animations make the skip look like a direct launch of ActionActivity.
			overridePendingTransition(0, 0);
		} else {
			MixPanelUtils.getInstance(this).trackMixPanelEvent("app_launched", null);
		}

		// Login, Signup Button
		PFButton mLoginButton = (PFButton) findViewById(R.id.login_button_login);
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkFields();
			}
		});

		PFButton mSignUpButton = (PFButton) findViewById(R.id.login_button_signup);
		mSignUpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goSignUp();
			}
		});
		
		//Gmail Button
		PFButton mLGmailButton = (PFButton) findViewById(R.id.login_button_gmail);
		mLGmailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showFeatureIsNotEnabled();
			}
		});

		// Facebook
		PFButton mLFacebookButton = (PFButton) findViewById(R.id.login_button_facebook);
		mLFacebookButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickLogin();
			}
		});

		//Forgot Password
		PFTextView mForgotPassword = (PFTextView) findViewById(R.id.login_forgot_password_textview);
		SpannableString content = new SpannableString(getString(R.string.login_forgot_password));
		// The underline spans the whole text, from 0 to its length.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		mForgotPassword.setText(content);
		mForgotPassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showResetDialog();
			}
		});
		
		// Show Login Form
		LinearLayout mForm = (LinearLayout) findViewById(R.id.login_form);
		// The form stays visible until checkFields hides it for a request; the auth failure
		// handler shows it again.
		mForm.setVisibility(View.VISIBLE);
	}

	/**
	 * Handles the reply to email/password auth from checkFields and retryAuth.
	 */
	StatusResponseHandler oAuthRestResponse = new StatusResponseHandler() {

		@Override
		public void onSuccess(JsonElement response)
		{

			if (LoginActivity.this != null) {
				if (dLoadProgress != null) {
					dLoadProgress.dismiss();
				}
				
				// The parsed Skeleton is stored centrally before ActionActivity starts, because
				// the next screens read user and storage from BriveLinCentral.
				Skeleton oSkeleton = new Gson().fromJson(response, Skeleton.class); 
				BriveLinCentral.getInstance().setData(oSkeleton);	
				
				JSONObject oSuperProperties = new JSONObject();
				try {
					oSuperProperties.put("distinct_id", oSkeleton.user.userId);
					oSuperProperties.put("mp_name_tag", oSkeleton.user.username);
					MixPanelUtils.getInstance(myContext).addSuperProperties(oSuperProperties);
					MixPanelUtils.getInstance(myContext).trackMixPanelEvent("login_brivelin_success", null);	
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Intent intent = new Intent(LoginActivity.this, ActionActivity.class);				
				LoginActivity.this.startActivity(intent);
				overridePendingTransition(R.anim.slide_in_from_right,R.anim.slide_out_to_left);			
				LoginActivity.this.finish();
			}
		}

		@Override
		public void onFailure(Throwable error) {
			//Error
			error.printStackTrace();
			if (LoginActivity.this != null) {
				if (dLoadProgress != null) {
					dLoadProgress.dismiss();
				}
				// UserNoMatchException gives the "no matching" message; every other error gets the
				// network message. Both branches show the form again, because checkFields hid it.
				if (error instanceof StatusResponseHandler.UserNoMatchException) {					
					LinearLayout mForm = (LinearLayout) LoginActivity.this.findViewById(R.id.login_form);
					mForm.setVisibility(View.VISIBLE);
					((BriveLinApplication) (getApplication())).onCreateDialog(LoginActivity.this,
							R.string.login_alert_title_error,
							R.string.login_alert_no_matching,
							R.string.login_alert_continue,
							null);
				} else {					
					LinearLayout mForm = (LinearLayout) LoginActivity.this.findViewById(R.id.login_form);
					mForm.setVisibility(View.VISIBLE);
					((BriveLinApplication) (getApplication())).onCreateDialog(LoginActivity.this,
							R.string.login_alert_title_error,
							R.string.login_alert_no_network,
							R.string.login_alert_continue,
							null);
				}
			}
		}
	};


	/**
	 * Resends the stored email and password with no validation and without hiding the form; it
	 * relies on checkFields having set them first.
	 */
	public void retryAuth() {
		dLoadProgress = PFDialogProgress.show(LoginActivity.this, null, getString(R.string.loading), true, false);
		BriveLinRestClient.auth(this, email, password, oAuthRestResponse);		
	}

	private void checkFields() {
		PFEditText mEmail = (PFEditText) findViewById(R.id.login_email_edittext);
		email = mEmail.getText().toString();

		PFEditText mPassword = (PFEditText) findViewById(R.id.login_password_edittext);
		password = mPassword.getText().toString();

		// Blank check uses trimmed text, so "  " counts as empty and shows the empty-fields
		// dialog, while the untrimmed text is what gets sent.
		if (email.trim().length() == 0 || password.trim().length() == 0) {
			((BriveLinApplication) (getApplication())).onCreateDialog(this,
					R.string.login_alert_title_error, 
					R.string.login_alert_empty_fields,
					R.string.login_alert_continue, 
					null);
		} else {				
			// Check Email
			if (!Utils.checkEmail(email)) {
				((BriveLinApplication) (getApplication())).onCreateDialog(this,
						R.string.login_alert_title_error,
						R.string.login_alert_email_error,
						R.string.login_alert_continue, 
						null);
			} else {
				MixPanelUtils.getInstance(this).trackMixPanelEvent("login_brivelin_click", null);
				// The form is hidden while the request runs so it cannot be submitted again;
				// oAuthRestResponse shows it again on failure.
				dLoadProgress = PFDialogProgress.show(LoginActivity.this, null, getString(R.string.loading), true, false);
				LinearLayout mForm = (LinearLayout) LoginActivity.this.findViewById(R.id.login_form);
				mForm.setVisibility(View.GONE);
				BriveLinRestClient.auth(this, email, password, oAuthRestResponse);
			}
		}
	}


	/**
	 * The typed email is passed on only if it is non-blank and passes Utils.checkEmail; for
	 * example "abc" fails the check and sign-up opens empty. This activity finishes after starting
	 * sign-up.
	 */
	private void goSignUp() {
		MixPanelUtils.getInstance(this).trackMixPanelEvent("login_signup_click", null);
		PFEditText mEmail = (PFEditText) findViewById(R.id.login_email_edittext);
		String email = mEmail.getText().toString();		
		Intent intent = new Intent(this, SignUpActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		if (email.trim().length() != 0) {
			if (Utils.checkEmail(email)) {
				intent.putExtra(EXTRA_CANDIDATE_EMAIL, email);
			}
		}
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_from_right,R.anim.slide_out_to_left);
		finish();
	}
	
	private void showFeatureIsNotEnabled() {
		MixPanelUtils.getInstance(this).trackMixPanelEvent("login_gmail_click", null);
		((BriveLinApplication) (getApplication())).onCreateDialog(this,
				0,
				R.string.login_alert_title_beta_gmail,
				R.string.login_alert_continue, 
				null);
	}

	/**
	 * Any dialog already tagged "reset" is removed in the same transaction, so repeated taps show
	 * just one; the back stack entry lets Back dismiss it.
	 */
	void showResetDialog() {
		MixPanelUtils.getInstance(this).trackMixPanelEvent("login_forgotpassword_click", null);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("reset");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		ForgotPasswordDialogFragment newFragment = ForgotPasswordDialogFragment.newInstance();
		newFragment.show(ft, "reset");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result so the active Facebook Session can finish the login that openForRead
		// started.
		Session.getActiveSession().onActivityResult(this, requestCode,resultCode, data);
	}

	// FACEBOOK
	Session.StatusCallback statusCallback = new Session.StatusCallback() {
		// An opened session leads to a Graph "me" request. A session that is not open, or one that
		// reports an exception, is only logged as a cancel event, with no dialog.
		public void call(Session session, SessionState state, Exception exception) {
			if (exception == null) {
				if (session.isOpened()) {
					Request request = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							// A null user means the "me" request produced no user; only a fail
							// event is tracked and no progress dialog is shown.
							if (user != null) {
								if (myContext != null ) {
									MixPanelUtils.getInstance(myContext).trackMixPanelEvent("login_facebook_success", null);		
								}
								//User Facebook
								userSend = user;
								dLoadProgress = PFDialogProgress.show(LoginActivity.this, null, getString(R.string.loading), true, false);
								// Sends provider "facebook", the user id, the session access
								// token, the username and the name; oServiceRestResponse gets the
								// reply.
								BriveLinRestClient.login(myContext, 
										"facebook", 
										String.valueOf(user.getId()), 
										Session.getActiveSession().getAccessToken(), 
										user.getUsername(), 
										user.getName(), 
										oServiceRestResponse);
							} else {
								if (myContext != null ) {
									MixPanelUtils.getInstance(myContext).trackMixPanelEvent("login_facebook_fail", null);
								}
							}
						}
					});
					// Runs the request asynchronously; onCompleted above receives the result.
					Request.executeBatchAsync(request);
				} else {
					if (myContext != null ) {
						MixPanelUtils.getInstance(myContext).trackMixPanelEvent("login_facebook_cancel", null);
					}
				}
			} else {
				//Error
				if (myContext != null ) {
					MixPanelUtils.getInstance(myContext).trackMixPanelEvent("login_facebook_cancel", null);
				}
			}
		}
	};


	/**
	 * Handles the server login made with Facebook credentials; this flow never hides the form, so
	 * failure does not need to show it again.
	 */
	StatusResponseHandler oServiceRestResponse = new StatusResponseHandler() {

		@Override
		public void onSuccess(JsonElement response) {

			if (dLoadProgress != null) {
				dLoadProgress.dismiss();
			}

			if (myContext != null ) {
				MixPanelUtils.getInstance(myContext).trackMixPanelEvent("login_brivelin_success", null);
			}

			//Login success
			Skeleton oSkeleton = new Gson().fromJson(response, Skeleton.class); 
			BriveLinCentral.getInstance().setData(oSkeleton);
			
			Intent intent = new Intent(LoginActivity.this, ActionActivity.class);			
			LoginActivity.this.startActivity(intent);
			overridePendingTransition(R.anim.slide_in_from_right,R.anim.slide_out_to_left);					
			LoginActivity.this.finish();			
		}

		@Override
		public void onFailure(Throwable error) {

			if (dLoadProgress != null) {
				dLoadProgress.dismiss();
			}

			// UnkwonUserException means the server has no account for this Facebook user, so
			// sign-up opens with the Facebook profile. Any other error shows the network dialog
			// and stays here.
			if (error instanceof StatusResponseHandler.UnkwonUserException) {

				Intent intent = new Intent(LoginActivity.this, SignUpActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

				try{
					// The email comes from the raw Graph map; if it is absent, toString throws,
					// the exception is swallowed and no email extra is added.
					intent.putExtra(EXTRA_CANDIDATE_EMAIL, userSend.asMap().get("email").toString());
				}catch(Exception e){

				}

				intent.putExtra(EXTRA_CANDIDATE_FIRSTNAME, userSend.getFirstName());
				intent.putExtra(EXTRA_CANDIDATE_LASTNAME, userSend.getLastName());
				intent.putExtra(EXTRA_CANDIDATE_VANITY, userSend.getUsername());
				intent.putExtra(EXTRA_CANDIDATE_NAME, userSend.getName());
				intent.putExtra(EXTRA_CANDIDATE_ID, userSend.getId());
				// The current access token is passed on with the profile.
				intent.putExtra(EXTRA_CANDIDATE_ACCESS, Session.getActiveSession().getAccessToken());

				LoginActivity.this.startActivity(intent);
				overridePendingTransition(R.anim.slide_in_from_right,R.anim.slide_out_to_left);					
				LoginActivity.this.finish();
			} else {
				((BriveLinApplication) (getApplication())).onCreateDialog(LoginActivity.this,
						R.string.login_alert_title_error,
						R.string.login_alert_no_network,
						R.string.login_alert_continue,
						null);
			}
		}

	};

	// Other functions
	private void onClickLogin() {

		MixPanelUtils.getInstance(this).trackMixPanelEvent("login_facebook_click", null);
		// A new Session is built on each click with the app id from resources; if it is already
		// open, it is closed and its token cleared before it becomes the active session.
		Session session = new Session.Builder(this).setApplicationId(getString(R.string.app_facebook_id)).build();
		if (session.isOpened()) {
			session.closeAndClearTokenInformation();
		}
		Session.setActiveSession(session);
		Session.OpenRequest request = new Session.OpenRequest(this).setCallback(statusCallback);
		// Read permissions come from Constants.APP_FACEBOOK_PERMISSIONS; statusCallback receives
		// the state changes that follow.
		request.setPermissions(Arrays.asList(Constants.APP_FACEBOOK_PERMISSIONS));
		session.openForRead(request);
	}
}
