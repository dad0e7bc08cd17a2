/*
 * Shows the first-run screen where the user picks photo sources, and leaves it only through the
 * Next menu item. onCreate fills a ListView from SourcesAdapter, whose fixed parallel tables
 * describe four rows: the first toggles a stored gallery-sync preference, the Facebook row logs in
 * or out, and the rest are drawn greyed out. Facebook login runs through a Session whose result
 * comes back via onActivityResult to statusCallback, which fetches the user and registers the
 * service on the server; logout deletes that service. The static activity, mFacebookView and
 * dLoadProgress fields carry state between the activity and the adapter's callbacks.
 */
package com.brivelin.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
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
import com.brivelin.model.Service;
import com.brivelin.model.User;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.StatusResponseHandler;
import com.brivelin.ui.widgets.PFDialogProgress;
import com.brivelin.ui.widgets.PFTextView;
import com.brivelin.utils.Constants;
import com.brivelin.utils.MixPanelUtils;
import com.brivelin.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class FirstTimeActivity extends BaseActivity {

	/**
	 * The current instance, set in onCreate; the static adapter reaches Facebook, analytics and
	 * dialogs through it.
	 */
	public static Activity activity;
	/**
	 * Row view of the Facebook entry, replaced each time getView builds that row; the login and
	 * logout paths update its subtitle and checkbox.
	 */
	public static View mFacebookView;

	/**
	 * Progress dialog shown while a service add or delete is pending; oServiceRestResponse
	 * dismisses it on either outcome.
	 */
	static PFDialogProgress dLoadProgress = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.actionbar_title_connection);

		activity = this;

		setContentView(R.layout.activity_firsttime);

		PFTextView oActivityTitle = (PFTextView) getSupportActionBar().getCustomView().findViewById(R.id.action_title_text);

		oActivityTitle.setText(R.string.firsttime_sources);

		// Each row fades in over 100 ms while sliding down from one own-height above over 400 ms,
		// with the children sharing one interpolator (true).
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(100);
		set.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(400);
		set.addAnimation(animation);

		// A delay of 0.5 staggers rows by half of the 400 ms set, so row 0 starts at 0 ms, row 1
		// at 200 ms and row 3 at 600 ms.
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);

		ListView mSourcesListView = (ListView) findViewById(R.id.firsttime_accounts_listview);

		mSourcesListView.setAdapter(new SourcesAdapter(this));

		mSourcesListView.setLayoutAnimation(controller);

		Utils.setListViewHeightBasedOnChildren(mSourcesListView);

		final ScrollView mScrollView = (ScrollView) findViewById(R.id.firsttime_scrollview);

		// Posting defers the scroll until after the pending layout pass, so the screen starts at
		// the top once its content is measured.
		mScrollView.post(new Runnable() {
			public void run() {
				mScrollView.fullScroll(ScrollView.FOCUS_UP);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the Facebook login result to the session made active in onClickFacebookLogin;
		// without this forward, statusCallback would not learn how the login ended.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.menu_firsttime, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean res = false;

	    switch (item.getItemId()) {
	    // Next opens ActionActivity and finishes this screen so it is not left on the back stack.
	    case R.id.menu_firsttime_next:
	        Intent oActionActivity = new Intent(this, ActionActivity.class);
	        startActivity(oActionActivity);
	        finish();

	        res = true;
	        break;
	    default:
	        res = super.onOptionsItemSelected(item);
	        break;
	    }

	    return res;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Consuming Back keeps the user on the first-run screen until they press Next.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	/* *************************************************************************
	 * 															CLASS 	: SourcesAdapter.
	 **************************************************************************/

	static class SourcesAdapter extends BaseAdapter {

		/**
		 * Parallel tables indexed by list position; each must be as long as SOURCES_ID, whose
		 * length getCount returns, or getView indexes past the end.
		 */
		private static final String[] SOURCES_ID = { "camera", "facebook", "flickr", "gmail" };
		private static final Integer[] SOURCES_IMAGE = { R.drawable.ic_firsttime_gallery, R.drawable.ic_firsttime_facebook, R.drawable.ic_firsttime_flickr, R.drawable.ic_firsttime_gmail };
		private static final Integer[] SOURCES_NAME = { R.string.source_camera, R.string.source_facebook, R.string.source_flickr, R.string.source_gmail };
		private static final Integer[] SOURCES_HINT = { R.string.firsttime_sources_camera_hint, R.string.firsttime_sources_facebook_hint, R.string.firsttime_sources_flickr_hint, R.string.firsttime_sources_gmail_hint };
		/**
		 * Only Facebook is active; rows marked false are not clickable and, apart from position 0,
		 * get disabled text colour and a disabled checkbox.
		 */
		private static final Boolean[] SOURCES_STATE = { false, true, false, false };

		private Context mContext;
		private LayoutInflater mInflater;

		public SourcesAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return SOURCES_ID.length;
		}

		/**
		 * The position itself serves as item and id, since every row comes from the static tables.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is not reused, so each build
			// of the Facebook row produces a new mFacebookView.
			View oView = mInflater.inflate(R.layout.item_firstime_listview, null);

			PFTextView oTitle = (PFTextView) oView.findViewById(R.id.firsttime_item_title);
			PFTextView oSubTitle = (PFTextView) oView.findViewById(R.id.firsttime_item_subtitle);
			ImageView oImage = (ImageView) oView.findViewById(R.id.firsttime_item_imageview);
			CheckBox oButton = (CheckBox) oView.findViewById(R.id.firsttime_item_checkbox);

			oView.setClickable(SOURCES_STATE[position]);
			oView.setFocusable(SOURCES_STATE[position]);

			oView.setBackgroundResource(R.drawable.listitem_selector);

			oTitle.setText(SOURCES_NAME[position]);
			oSubTitle.setText(SOURCES_HINT[position]);

			oImage.setImageResource(SOURCES_IMAGE[position]);

			// Position 0 is the gallery row: it skips the state checks and acts as a preference
			// toggle in the else branch.
			if (position != 0) {
				oButton.setEnabled(SOURCES_STATE[position]);

				if (!SOURCES_STATE[position]) {
					oTitle.setTextColor(mContext.getResources().getColor(R.color.disable_text_color));
					oSubTitle.setTextColor(mContext.getResources().getColor(R.color.disable_text_color));
				}

				if (SOURCES_ID[position].equals("facebook")) {
					mFacebookView = oView;

					// The Facebook checkbox is disabled even though its row is active, so taps
					// reach the row listener and the box only displays login state.
					oButton.setEnabled(false);

					// A CheckBox toggles before its listener runs, so unchecked here means the
					// user just unchecked it, which maps to logout.
					oButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
								CheckBox ch = (CheckBox) mFacebookView.findViewById(R.id.firsttime_item_checkbox);
							    boolean bLogin = ch.isChecked();

							    if (!bLogin) {
							    	if (activity != null){
							    		MixPanelUtils.getInstance(activity).trackMixPanelEvent("firsttime_facebook_logout_click", null);
							    	}
							        onClickFacebookLogout();
							    } 
							    else {
							    	if (activity != null){
							    		MixPanelUtils.getInstance(activity).trackMixPanelEvent("firsttime_facebook_login_click", null);
							    	}
							        onClickFacebookLogin();
							    }
						}

					});

					// A row tap does not toggle the box, so its state is still the state before
					// the tap: checked means logged in, so log out.
					oView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
								CheckBox ch = (CheckBox) mFacebookView.findViewById(R.id.firsttime_item_checkbox);
							    boolean bLogin = ch.isChecked();

							    if (bLogin) {
							    	if (activity != null){
							    		MixPanelUtils.getInstance(activity).trackMixPanelEvent("firsttime_facebook_logout_click", null);
							    	}
							        onClickFacebookLogout();
							    } 
							    else {
							    	if (activity != null){
							    		MixPanelUtils.getInstance(activity).trackMixPanelEvent("firsttime_facebook_login_click", null);
							    	}
							        onClickFacebookLogin();
							    }
						}

					});

					// Restores the signed-in look when the stored Facebook service is valid: the
					// account's full name replaces the hint and the box is checked.
					Service oFacebook = BriveLinCentral.getInstance().getService("facebook");

					if (oFacebook != null && oFacebook.valid) {
						PFTextView oFacebookSubTitle = (PFTextView) mFacebookView.findViewById(R.id.firsttime_item_subtitle);

						oFacebookSubTitle.setText(oFacebook.fullName);

						CheckBox oFacebookButton = (CheckBox) mFacebookView.findViewById(R.id.firsttime_item_checkbox);

						oFacebookButton.setChecked(oFacebook.valid);
					}
				}
			} 
			else {
				// The gallery toggle defaults to on when the preference was never stored; each
				// click writes the new checked state back.
				oButton.setChecked(BriveLinCentral.getBoolean("sync_gallery", true));

				oButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						//Make new JSON Object for send data to MixPanel
						JSONObject oProperties = new JSONObject();
						// The analytics event carries the new checked value; a JSONException only
						// skips the event, and the preference is still saved.
						try {
							oProperties.put("value_tag", ((CheckBox)v).isChecked());
							MixPanelUtils.getInstance(activity).trackMixPanelEvent("firsttime_gallery_click", oProperties);
						} catch (JSONException e) {
						}
						BriveLinCentral.putBoolean("sync_gallery", ((CheckBox)v).isChecked());
					}

				});
			}

			return oView;
		}

		/**
		 * Shared by addService and deleteService: on success the returned JSON is parsed as a User
		 * and handed to BriveLinCentral.setUser.
		 */
		StatusResponseHandler oServiceRestResponse = new StatusResponseHandler() {

			@Override
			public void onSuccess(JsonElement response) {

				if (dLoadProgress != null)
					dLoadProgress.dismiss();

				Gson gson = new Gson();

				User user = gson.fromJson(response, User.class);

				BriveLinCentral.getInstance().setUser(user);
			}

			@Override
			public void onFailure(Throwable e) {

				if (dLoadProgress != null)
					dLoadProgress.dismiss();

				// A storage violation gets the other-user alert; any other error is reported as no
				// network.
				if (e instanceof StatusResponseHandler.StorageViolationException) {
					if (activity != null){
						((BriveLinApplication) activity.getApplication()).onCreateDialog(activity, R.string.login_alert_title_error, R.string.login_alert_other_user, R.string.login_alert_continue, null);
					}
				} 
				else {
					if (this != null){
						((BriveLinApplication) activity.getApplication()).onCreateDialog(activity, R.string.login_alert_title_error, R.string.login_alert_no_network, R.string.login_alert_continue, null);
					}
				}
			};

		};

		final void onClickFacebookLogin() {

			// A new session is built with the app's Facebook id; if it is already opened, its
			// token is cleared so the login is asked for again.
			Session session = new Session.Builder(activity).setApplicationId(activity.getString(R.string.app_facebook_id)).build();
			if (session.isOpened()) {
				session.closeAndClearTokenInformation();
			}
			// Made active so onActivityResult forwards the login result to this session.
			Session.setActiveSession(session);
			
			Session.OpenRequest request = new Session.OpenRequest(activity);
			request.setCallback(statusCallback);
			
			// Requests the read permissions listed in Constants; statusCallback receives the
			// resulting state changes.
			request.setPermissions(Arrays.asList(Constants.APP_FACEBOOK_PERMISSIONS));
			
			session.openForRead(request);
		}

		
		final void onClickFacebookLogout() {
			Service oFacebook = BriveLinCentral.getInstance().getService("facebook");
				// Does nothing unless a valid Facebook service is stored, so a logout tap when not
				// linked leaves the row unchanged.
				if ((oFacebook != null) && (oFacebook.valid)) {
					dLoadProgress = PFDialogProgress.show(activity, null, activity.getString(R.string.loading), true, false);
					// The local Facebook token is cleared through a new session built for the same
					// app id, and the server copy is then deleted.
					Session session = new Session.Builder(activity).setApplicationId(activity.getString(R.string.app_facebook_id)).build();
					if (session != null) {
						session.closeAndClearTokenInformation();
					}

					BriveLinRestClient.deleteService(oFacebook.serviceId, oServiceRestResponse);

					// The row is reset to the hint and unchecked right away, without waiting for
					// deleteService to answer.
					PFTextView oFacebookSubTitle = (PFTextView) mFacebookView.findViewById(R.id.firsttime_item_subtitle);
					oFacebookSubTitle.setText(activity.getString(R.string.firsttime_sources_facebook_hint));

					CheckBox oFacebookButton = (CheckBox) mFacebookView.findViewById(R.id.firsttime_item_checkbox);
					oFacebookButton.setChecked(false);
				}
		}

		/**
		 * Runs on session state changes: an opened session with no error triggers a /me request;
		 * an error or an unopened session is tracked as a cancel.
		 */
		Session.StatusCallback statusCallback = new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state, Exception exception) {
				
				if (exception == null) {
					if (session.isOpened()) {
						
						// make request to the /me API
						Request request = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
							
							@Override
							public void onCompleted(GraphUser user, Response response) {
								
								// With a user, the row shows the name and the service is
								// registered with the user id, access token, username, name and
								// app id, after which oServiceRestResponse dismisses the progress
								// dialog; a null user is tracked as a failure.
								if (user != null) {
									
									if (activity != null){
										MixPanelUtils.getInstance(activity).trackMixPanelEvent("firsttime_facebook_success", null);
										dLoadProgress = PFDialogProgress.show(activity, null, activity.getString(R.string.loading), true, false);
									}
									
									PFTextView oFacebookSubTitle = (PFTextView) mFacebookView.findViewById(R.id.firsttime_item_subtitle);
									oFacebookSubTitle.setText(user.getName());

									CheckBox oFacebookButton = (CheckBox) mFacebookView.findViewById(R.id.firsttime_item_checkbox);
									oFacebookButton.setChecked(true);
									
									// Update Service
									BriveLinRestClient.addService("facebook", String.valueOf(user.getId()), Session.getActiveSession().getAccessToken(), user.getUsername(), user.getName(), Session.getActiveSession().getApplicationId(), oServiceRestResponse);
								} 
								else {
									if (activity != null){
										MixPanelUtils.getInstance(activity).trackMixPanelEvent("firsttime_facebook_fail", null);
									}
								}
							}

						});
						// Sends the /me request without blocking; onCompleted runs when it
						// returns.
						Request.executeBatchAsync(request);
					} 
					else {
						if (activity != null){
							MixPanelUtils.getInstance(activity).trackMixPanelEvent("firsttime_facebook_cancel", null);
						}
					}
				} 
				else {
					if (activity != null){
						MixPanelUtils.getInstance(activity).trackMixPanelEvent("firsttime_facebook_cancel", null);
					}
				}
		}

	};

	}
}
