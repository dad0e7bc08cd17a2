/*
 * Runs the account sign-up screen. onCreate fills fields and Facebook details from intent extras,
 * and the sign-up button runs checkFields, which validates the form and calls
 * BriveLinRestClient.signup with oSignUpRestResponse. On success that handler stores the returned
 * Skeleton in BriveLinCentral and sets analytics super properties. When an access extra came in,
 * it then links the Facebook service through oServiceRestResponse; otherwise it goes straight to
 * FirstTimeActivity. dLoadProgress is opened by checkFields and closed by whichever handler ends
 * the flow, and cancel or the back key both return to LoginActivity and finish this screen.
 */
package com.brivelin.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.facebook.Session;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.brivelin.R;
import com.brivelin.base.BriveLinApplication;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Skeleton;
import com.brivelin.model.User;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.StatusResponseHandler;
import com.brivelin.ui.widgets.PFButton;
import com.brivelin.ui.widgets.PFDialogProgress;
import com.brivelin.ui.widgets.PFEditText;
import com.brivelin.utils.MixPanelUtils;
import com.brivelin.utils.Utils;

import net.hockeyapp.android.CrashManager;

import org.json.JSONObject;

public class SignUpActivity extends Activity {
	/**
	 * Stays open across the Facebook link, so when one is made it remains up until
	 * oServiceRestResponse finishes.
	 */
	private PFDialogProgress dLoadProgress = null;

	/**
	 * Stays null unless the intent carried an access extra; a non-null value is only used to
	 * decide whether to link Facebook after sign-up.
	 */
	private String sAccess = null;
	private String sVanity = null;
	private String sName = null;
	/**
	 * Facebook user id from the fbid extra, passed to addService along with sVanity and sName.
	 */
	private String sId = null;

	/**
	 * Set to this in onCreate; the handlers use it for analytics, and oServiceRestResponse also
	 * uses it for its error dialog.
	 */
	private Context myContext = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_signup);
	    if ("YOUR_HOCKEYAPP_APP_ID" != null)
	    	CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
	    
	    myContext = this;
	    // Each extra is optional and read only if present. candidate, firstname and lastname
	    // prefill the form, while access, vanity, name and fbid are kept for the Facebook link.
	    if (getIntent().getExtras() != null)
	    {
	    	if (getIntent().getExtras().containsKey("candidate"))
	    	{
	    		PFEditText mEmail = (PFEditText) findViewById(R.id.signup_email_edittext);
	    		mEmail.setText(getIntent().getExtras().getString("candidate"));
	    	}
	    	if (getIntent().getExtras().containsKey("firstname"))
	    	{
	    		PFEditText mFirst = (PFEditText) findViewById(R.id.signup_first_edittext);
	    		mFirst.setText(getIntent().getExtras().getString("firstname"));
	    	}
	    	if (getIntent().getExtras().containsKey("lastname"))
	    	{
	    		PFEditText mLast = (PFEditText) findViewById(R.id.signup_last_edittext);
	    		mLast.setText(getIntent().getExtras().getString("lastname"));
	    	}
	    	if (getIntent().getExtras().containsKey("access"))
	    	{
	    		sAccess = getIntent().getExtras().getString("access");
	    	}
	    	if (getIntent().getExtras().containsKey("vanity"))
	    	{
	    		sVanity = getIntent().getExtras().getString("vanity");
	    	}
	    	if (getIntent().getExtras().containsKey("name"))
	    	{
	    		sName = getIntent().getExtras().getString("name");
	    	}
	    	if (getIntent().getExtras().containsKey("fbid"))
	    	{
	    		sId = getIntent().getExtras().getString("fbid");
	    	}
	    }
	    
	    PFButton mCancelButton = (PFButton) findViewById(R.id.signup_button_cancel);
	    mCancelButton.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		MixPanelUtils.getInstance(myContext).trackMixPanelEvent("signup_cancel_click", null);
	    		backActivity();
	    	}
	    });

	    PFButton mSignUpButton = (PFButton) findViewById(R.id.signup_button_signup);
	    mSignUpButton.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		checkFields();
	    	}
	    });

	}
	
	StatusResponseHandler oSignUpRestResponse = new StatusResponseHandler() {
	    @Override
	    public void onSuccess(JsonElement response)
	    {
	    	if (SignUpActivity.this != null)
	    	{
		    	// The whole response becomes the app's central Skeleton, and data.user supplies
		    	// the analytics identity below.
		    	Skeleton data = new Gson().fromJson(response, Skeleton.class);
		    	BriveLinCentral.getInstance().setData(data);
		    	
		    	JSONObject oSuperProperties = new JSONObject();
		    	// Any exception here, such as a JSONException from put, is caught and ignored, so
		    	// analytics setup never stops the steps after it.
		    	try {
					oSuperProperties.put("distinct_id", data.user.userId);
					oSuperProperties.put("mp_name_tag", data.user.username);
				    MixPanelUtils.getInstance(myContext).addSuperProperties(oSuperProperties);
				    MixPanelUtils.getInstance(myContext).trackMixPanelEvent("$born", null);
				} catch (Exception e) {
				}
		    	if (sAccess != null)
		    	{
		    		// The progress dialog stays open here. The token sent comes from the active
		    		// Facebook Session, not from sAccess, and oServiceRestResponse finishes the
		    		// flow.
		    		BriveLinRestClient.addService("facebook", sId, Session.getActiveSession().getAccessToken(), sVanity, sName, getString(R.string.app_facebook_id), oServiceRestResponse);
		    	}
		    	else
		    	{
			    	if (dLoadProgress != null)
			    		dLoadProgress.dismiss();
			        // Without a Facebook link the flow ends here: it closes progress, logs
			        // success, opens FirstTimeActivity with a slide-in and calls finish so back
			        // does not return to sign-up.
			        Intent intent = new Intent(SignUpActivity.this, FirstTimeActivity.class);
			        MixPanelUtils.getInstance(myContext).trackMixPanelEvent("signup_signup_success", null);
			        startActivity(intent); 
				    SignUpActivity.this.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
				    SignUpActivity.this.finish();
		    	}
	    	}
	    }

	    @Override
	     public void onFailure(Throwable e)
	     {
	    	if (SignUpActivity.this != null)
	    	{
		    	if (dLoadProgress != null)
					dLoadProgress.dismiss();
		    	MixPanelUtils.getInstance(myContext).trackMixPanelEvent("signup_signup_fail", null);
		    	// An AlreadyUserException gets its own already-registered message; every other
		    	// failure is reported as a network error.
		    	if (e instanceof StatusResponseHandler.AlreadyUserException)
		    		((BriveLinApplication)getApplication()).onCreateDialog(SignUpActivity.this, R.string.login_alert_title_error, R.string.login_alert_already, R.string.login_alert_continue, null);
		    	else
		    		((BriveLinApplication)getApplication()).onCreateDialog(SignUpActivity.this, R.string.login_alert_title_error, R.string.login_alert_no_network, R.string.login_alert_continue, null);        	
	    	}
	     }
	};
	
	StatusResponseHandler oServiceRestResponse = new StatusResponseHandler() {
	    @Override
	    public void onSuccess(JsonElement response)
	    {
	    	// The response is read as a single User, which replaces the user that sign-up stored
	    	// in BriveLinCentral.
	    	User user = new Gson().fromJson(response, User.class);
	    	BriveLinCentral.getInstance().setUser(user);
	    	if (dLoadProgress != null)
	    		dLoadProgress.dismiss();
	        Intent intent = new Intent(SignUpActivity.this, FirstTimeActivity.class);
	        startActivity(intent); 
		    SignUpActivity.this.overridePendingTransition(R.anim.slide_in_from_right, R.anim.nothing);
	        finish();
	    }
	    @Override
	     public void onFailure(Throwable e)
	     {
	    	// The account already exists at this point. A failed link closes the progress, shows a
	    	// network error and stays on this screen.
	    	if (dLoadProgress != null)
	    		dLoadProgress.dismiss();
	    	if (myContext != null)
	    		((BriveLinApplication)myContext.getApplicationContext()).onCreateDialog(myContext, R.string.login_alert_title_error, R.string.login_alert_no_network, R.string.login_alert_continue, null);        	
	     }
	};

	@Override
	public void onResume() {
	    super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back is consumed and sent through backActivity, so it opens LoginActivity instead of
	    // just closing; other keys go to the default handling.
	    boolean result = true;
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    	backActivity();
	    else
	        result = super.onKeyDown(keyCode, event);
	    return result;
	}
	
	private void backActivity()
	{
		Intent intent = new Intent(this, LoginActivity.class);
	    // The intent flag and overridePendingTransition together set the slide-from-left
	    // transition. finish drops this screen, so going back from login does not return here.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);           
	    startActivity(intent);
	    SignUpActivity.this.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	    finish();
	}
	private void checkFields()
	{
		PFEditText mEmail = (PFEditText) findViewById(R.id.signup_email_edittext);
		String email = mEmail.getText().toString();
		PFEditText mFirstName = (PFEditText) findViewById(R.id.signup_first_edittext);
		String firstname = mFirstName.getText().toString();
		PFEditText mLastName = (PFEditText) findViewById(R.id.signup_last_edittext);
		String lastname = mLastName.getText().toString();
		PFEditText mPassword = (PFEditText) findViewById(R.id.signup_password_edittext);
		String password = mPassword.getText().toString();
		PFEditText mPasswordVerify = (PFEditText) findViewById(R.id.signup_password__verify_edittext);
		String passwordVerify = mPasswordVerify.getText().toString();
		// Checks run in order and only the first failure is shown: any blank field after trimming,
		// then email format, then a password shorter than 4 untrimmed characters, then a mismatch.
		// For example, password "    " hits the blank check, "abc" the length check, and "abcd"
		// with "abce" the mismatch check.
		if (email.trim().length() == 0 || password.trim().length() == 0 || firstname.trim().length() == 0 || lastname.trim().length() == 0 || passwordVerify.trim().length() == 0)
			((BriveLinApplication)getApplication()).onCreateDialog(this, R.string.login_alert_title_error, R.string.login_alert_empty_fields, R.string.login_alert_continue, null);
		else if (!Utils.checkEmail(email))
			((BriveLinApplication)getApplication()).onCreateDialog(this, R.string.login_alert_title_error, R.string.login_alert_email_error, R.string.login_alert_continue, null);
		else if (password.length() < 4)
			((BriveLinApplication)getApplication()).onCreateDialog(this, R.string.login_alert_title_error, R.string.login_alert_password_short, R.string.login_alert_continue, null);
		else if (!password.equals(passwordVerify))
			((BriveLinApplication)getApplication()).onCreateDialog(this, R.string.login_alert_title_error, R.string.login_alert_verify_password, R.string.login_alert_continue, null);
		else
		{
			MixPanelUtils.getInstance(myContext).trackMixPanelEvent("signup_signup_click", null);
			dLoadProgress = PFDialogProgress.show(this, null, getString(R.string.loading), true, false);
			BriveLinRestClient.signup(this, email, password, firstname, lastname, oSignUpRestResponse);
		}
	}
	@Override
	protected void onDestroy() {
		// Flushes queued analytics events before the activity goes away.
		MixPanelUtils.getInstance(this).flushAll();
		super.onDestroy();
	}
}
