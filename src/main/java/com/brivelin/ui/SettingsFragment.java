/*
 * Builds the settings screen: it sets a single-title action bar, inflates the settings layout and
 * binds each row to a handler that logs an analytics event and then acts. Sync checkboxes read and
 * write boolean preferences through BriveLinCentral, and the wifi-only box forces the roaming box
 * off and disables it. Logout clears stored data, the REST client, sync bookkeeping and the
 * content provider, then returns to LoginActivity. Facebook linking runs both ways and meets in
 * the shared oServiceRestResponse handler: login opens an SDK session whose statusCallback fetches
 * the profile and calls addService, while logout calls deleteService. Terms, privacy and help rows
 * open SettingsWebViewActivity, and feedback starts an email intent.
 */
package com.brivelin.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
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
import com.brivelin.provider.BriveLinContract;
import com.brivelin.ui.widgets.PFButton;
import com.brivelin.ui.widgets.PFDialogProgress;
import com.brivelin.ui.widgets.PFTextView;
import com.brivelin.utils.Constants;
import com.brivelin.utils.MixPanelUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every handler reaches the host through getSherlockActivity(), which returns null once the
 * fragment is detached; that is why the asynchronous callbacks check it before use.
 */
public class SettingsFragment extends SherlockFragment
{
    /**
     * Root of the inflated layout. It is kept so that click handlers and the asynchronous Facebook
     * and REST callbacks can still find the Facebook and roaming rows after onCreateView returns.
     */
    private View mRootView;
    
    /**
     * Loading dialog shared by the Facebook login and logout paths. It stays null until one of
     * them shows it, and oServiceRestResponse dismisses it on either outcome.
     */
    private PFDialogProgress dLoadProgress = null;
    
    /**
     * Intent extra keys for the title and page address that onWebView hands to
     * SettingsWebViewActivity.
     */
    public static final String EXTRA_TITLE_NAME = "extra_title";
    public static final String EXTRA_URL        = "extra_url";
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Replaces the action bar content with a custom single-title layout and shows the home
        // button with the menu icon. The title is set on the custom view's text field, so
        // setCustomView must run before the title lookup below.
        getSherlockActivity().getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSherlockActivity().getSupportActionBar().setCustomView(R.layout.actionbar_title_single);
        getSherlockActivity().getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(true);
        getSherlockActivity().getSupportActionBar().setIcon(R.drawable.ic_action_menu);
        PFTextView oTitlebar = (PFTextView) getSherlockActivity().getSupportActionBar().getCustomView().findViewById(R.id.action_title_text);
        oTitlebar.setText(getString(R.string.menu_settings));
        
        // Inflated without a parent, so the layout parameters on the XML root are not resolved
        // against container.
        mRootView = inflater.inflate(R.layout.fragment_settings, null);
        
        // profile email:
        PFTextView oTextName = (PFTextView) mRootView.findViewById(R.id.settings_item_email_account);
        // Needs BriveLinCentral to already hold user data when the screen opens, because the
        // username is read directly from it.
        oTextName.setText(BriveLinCentral.getInstance().getData().user.username);
        
        // Sync for gallery list:
        CheckBox mCheck_Gallery = (CheckBox) mRootView.findViewById(R.id.settings_item_sync_gallery_checkbox);
        // Gallery sync defaults to on when the preference has never been written.
        mCheck_Gallery.setChecked(BriveLinCentral.getBoolean("sync_gallery", true));
        // Each checkbox handler follows the same order. The new checked state, already toggled by
        // the time onClick runs, is logged as value_tag and then stored under the key it was read
        // from. A JSONException while building the properties only skips the event, not the stored
        // value.
        mCheck_Gallery.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                JSONObject oProperties = new JSONObject();
                try {
                    oProperties.put("value_tag", ((CheckBox)v).isChecked());
                    MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("settings_sync_gallery_click", oProperties);
                } catch (JSONException e) { }
                BriveLinCentral.putBoolean("sync_gallery", ((CheckBox)v).isChecked());
            }
        });
        
        CheckBox mCheck_Gallery_Folders = (CheckBox) mRootView.findViewById(R.id.settings_item_sync_folders_checkbox);
        // Import-folder sync also defaults to on.
        mCheck_Gallery_Folders.setChecked(BriveLinCentral.getBoolean("sync_import_folder", true));
        mCheck_Gallery_Folders.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                JSONObject oProperties = new JSONObject();
                try {
                    oProperties.put("value_tag", ((CheckBox)v).isChecked());
                    MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("settings_sync_importfolder_click", oProperties);
                } catch (JSONException e) { }
                
                BriveLinCentral.putBoolean("sync_import_folder", ((CheckBox)v).isChecked());
            }
        });
        CheckBox mCheck_only_wifi = (CheckBox) mRootView.findViewById(R.id.settings_item_over3g_checkbox);
        // Wifi-only defaults to off, and its handler also drives the roaming row.
        mCheck_only_wifi.setChecked(BriveLinCentral.getBoolean("sync_with_only_wifi", false));
        mCheck_only_wifi.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                JSONObject oProperties = new JSONObject();
                try {
                    oProperties.put("value_tag", ((CheckBox)v).isChecked());
                    MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("settings_sync_onlywifi_click", oProperties);
                } catch (JSONException e) { }
                
                BriveLinCentral.putBoolean("sync_with_only_wifi", ((CheckBox)v).isChecked());
                
                // The roaming views are looked up again on each click, which works because
                // mRootView holds the inflated layout.
                CheckBox mCheck_only_roaming = (CheckBox) mRootView.findViewById(R.id.settings_item_sync_roaming_checkbox);
                PFTextView mTitle = (PFTextView) mRootView.findViewById(R.id.settings_item_sync_roaming_title);
                PFTextView mSubTitle = (PFTextView) mRootView.findViewById(R.id.settings_item_sync_roaming_subtitle);
                // Turning wifi-only off re-enables the roaming box and restores the primary text
                // colour, but the box stays unchecked; the user must tick it again.
                if(!((CheckBox)v).isChecked()) {
                    
                    mCheck_only_roaming.setEnabled(true);
                    mTitle.setTextColor(getSherlockActivity().getResources().getColor(R.color.text_primary_color));
                    mSubTitle.setTextColor(getSherlockActivity().getResources().getColor(R.color.text_primary_color));
                    
                } else {
                    
                    // Turning wifi-only on forces roaming off in storage as well as on screen, so
                    // after this click the two preferences are never both true.
                    BriveLinCentral.putBoolean("sync_when_roaming", false);
                    mCheck_only_roaming.setEnabled(false);
                    mCheck_only_roaming.setChecked(false);
                    
                    mTitle.setTextColor(getSherlockActivity().getResources().getColor(R.color.disable_text_color));
                    mSubTitle.setTextColor(getSherlockActivity().getResources().getColor(R.color.disable_text_color));
                }
            }
        });
        CheckBox mCheck_only_roaming = (CheckBox) mRootView.findViewById(R.id.settings_item_sync_roaming_checkbox);
        // Applies the same rule at startup, before the roaming box reads its preference. For
        // example, a stored wifi-only=true with a stale roaming=true first writes roaming=false,
        // so the read below returns false and the box is shown unchecked and disabled.
        if(mCheck_only_wifi.isChecked()) {
            BriveLinCentral.putBoolean("sync_when_roaming", false);
            mCheck_only_roaming.setEnabled(false);
            mCheck_only_roaming.setChecked(false);
            
            PFTextView mTitle = (PFTextView) mRootView.findViewById(R.id.settings_item_sync_roaming_title);
            mTitle.setTextColor(getSherlockActivity().getResources().getColor(R.color.disable_text_color));
            PFTextView mSubTitle = (PFTextView) mRootView.findViewById(R.id.settings_item_sync_roaming_subtitle);
            mSubTitle.setTextColor(getSherlockActivity().getResources().getColor(R.color.disable_text_color));
        }
        // Roaming defaults to off.
        mCheck_only_roaming.setChecked(BriveLinCentral.getBoolean("sync_when_roaming", false));
        mCheck_only_roaming.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                JSONObject oProperties = new JSONObject();
                try {
                    oProperties.put("value_tag", ((CheckBox)v).isChecked());
                    MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("settings_sync_roaming_click", oProperties);
                } catch (JSONException e) { }
                
                BriveLinCentral.putBoolean("sync_when_roaming", ((CheckBox)v).isChecked());
            }
        });
        
        //Logout button:
        PFButton mLogoutButton = (PFButton)mRootView.findViewById(R.id.settings_button_logout);
        mLogoutButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Any exception stops the remaining steps, including the switch to LoginActivity,
                // and is only printed.
                try {
                    MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("settings_logout_click", null);
                    
                    // Pending uploads are cancelled before the stored data and the REST client are
                    // cleared below: SyncStorageService listens on LocalBroadcastManager, and the
                    // synchronous send runs its receiver while the user it reads is still stored.
                    LocalBroadcastManager.getInstance(getSherlockActivity()).sendBroadcastSync(new Intent("com.brivelin.ACTION_CANCEL_UPLOAD"));
                    
                    // Clears the stored user data and the REST client. The sync bookkeeping below
                    // is then written back with fresh values.
                    BriveLinCentral.removeData();
                    BriveLinRestClient.reset();
                    
                    // cancel revision and reset data when logout
                    BriveLinCentral.putString("revision_v2", "[]");
                    // The maximum starts at Long.MIN_VALUE and the minimum at Long.MAX_VALUE, the
                    // usual empty-range seeds: any real id is larger than the first and smaller
                    // than the second.
                    BriveLinCentral.putLong("max_local_id", Long.MIN_VALUE);
                    BriveLinCentral.putLong("min_local_id", Long.MAX_VALUE);
                    // The signed-out user's rows go too, so the next import starts from an empty
                    // database.
                    getSherlockActivity().getContentResolver().delete(BriveLinContract.BASE_CONTENT_URI, null, null);
                    
                    // Starts LoginActivity with no transition animation, then finishes the host so
                    // the signed-out settings screen leaves the back stack.
                    Intent intent = new Intent(getSherlockActivity(), LoginActivity.class);
                    startActivity(intent);
                    getSherlockActivity().overridePendingTransition(0, 0);
                    getSherlockActivity().finish();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        
        // Clear facebook session:
        Session session = new Session.Builder(getSherlockActivity()).setApplicationId(getString(R.string.app_facebook_id)).build();    
        // Builds a new SDK session for the app id and clears its token each time this view is
        // created. The row state shown below comes from the stored service, not from this session.
        if (session != null) session.closeAndClearTokenInformation();
        
        // Facebook:
        
        Service oFacebook = BriveLinCentral.getInstance().getService("facebook");
        // The row shows the linked account only for a stored service marked valid. Otherwise the
        // subtitle and box keep whatever the layout declares.
        if(oFacebook != null && oFacebook.valid) {
            PFTextView mSubTitle = (PFTextView) mRootView.findViewById(R.id.settings_item_facebook_subtitle);
            mSubTitle.setText(oFacebook.fullName);
            CheckBox mCheck = (CheckBox) mRootView.findViewById(R.id.settings_item_facebook_checkbox);
            mCheck.setChecked(oFacebook.valid);
        }
        RelativeLayout mFacebookButton = (RelativeLayout) mRootView.findViewById(R.id.settings_facebook_button);
        mFacebookButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The lookup searches inside the clicked row, and the box's current state picks
                // the action: a checked box means the account is linked, so the click unlinks it,
                // and an unchecked box starts a login.
                CheckBox ch = (CheckBox) v.findViewById(R.id.settings_item_facebook_checkbox);
                if(ch.isChecked()) {
                    MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("settings_facebook_logout_click", null);
                    onClickFacebookLogout();
                } else {
                    MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("settings_facebook_login_click", null);
                    onClickFacebookLogin();
                }
            }
        });
        //Terms & conditions:
        RelativeLayout mSettingsTerms = (RelativeLayout) mRootView.findViewById(R.id.settings_terms);
        mSettingsTerms.setOnClickListener(new OnClickListener()
        {
             @Override
             public void onClick(View v)
             {
                 MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("settings_terms_click", null);
                 // The row's view id is passed so that onWebView can pick the title and address.
                 onWebView(R.id.settings_terms);
             }
        });
        
        //Send Feedback:
        RelativeLayout mSettingsFeedBack = (RelativeLayout) mRootView.findViewById(R.id.settings_contact);
        mSettingsFeedBack.setOnClickListener(new OnClickListener()
        {
             @Override
             public void onClick(View v)
             {
                 MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("settings_feedback_click", null);
                 onSendFeedBack();
             }
        });
        
        //Privacy Policy:
        RelativeLayout mSettingsPrivacy = (RelativeLayout) mRootView.findViewById(R.id.settings_privacy);
        mSettingsPrivacy.setOnClickListener(new OnClickListener()
        {
             @Override
             public void onClick(View v)
             {
                 MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("settings_privacy_click", null);
                 onWebView(R.id.settings_privacy);
             }
        });
        
        //Help & About:
        RelativeLayout mSettingsHelp = (RelativeLayout) mRootView.findViewById(R.id.settings_help);
        mSettingsHelp.setOnClickListener(new OnClickListener()
        {
             @Override
             public void onClick(View v)
             {
                 MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("settings_about_click", null);
                 onWebView(R.id.settings_help);
             }
        });
        return mRootView;
    }
    /**
     * Maps one of the three row ids to a string-resource title and a fixed page address, passes
     * both as extras and slides the new activity in from the right. Any other id leaves both
     * extras at their initial values but still starts the activity.
     */
    public void onWebView(int idview)
    {
        Intent intent = new Intent(getSherlockActivity(), SettingsWebViewActivity.class);
        
        String sTitle = "";
        String sURL = "";
        
        switch (idview)
        {
            case R.id.settings_help:
                sTitle = getString(R.string.settings_help);
                sURL = "http://www.app-site.example/aboutus";
                break;
            case R.id.settings_privacy:
                sTitle = getString(R.string.settings_privacy);
                sURL = "http://www.app-site.example/privacy";
                break;
            case R.id.settings_terms:
                sTitle = getString(R.string.settings_terms);
                sURL = "http://www.app-site.example/tos";
                break;
            default:
                break;
        }
        
        intent.putExtra(EXTRA_TITLE_NAME, sTitle);
        intent.putExtra(EXTRA_URL, sURL);
        
        startActivity(intent);
        getSherlockActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }
    /**
     * Starts an email composer addressed to the feedback mailbox, with a subject from resources;
     * the message/rfc822 type limits the choice to mail apps. When no app can take the intent,
     * startActivity throws and a short failure toast is shown instead.
     */
    public void onSendFeedBack()
    {
        try {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"feedback@app-site.example"});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.settings_feedback_subject));
            startActivity(emailIntent);
        } catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(getSherlockActivity(), getSherlockActivity().getString(R.string.action_fail), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Opens a fresh SDK session for reading with the app's permission list. It is made the active
     * session before opening because onActivityResult and the profile request in statusCallback
     * both read Session.getActiveSession(). OpenRequest is built from this fragment, so the login
     * result comes back through this fragment's onActivityResult, which forwards it to the session
     * and so triggers statusCallback.
     */
    private void onClickFacebookLogin()
    {
        Session session = new Session.Builder(getSherlockActivity()).setApplicationId(getString(R.string.app_facebook_id)).build();
        if (session.isOpened())
        {
            session.closeAndClearTokenInformation();
        }
        Session.setActiveSession(session);
        
        Session.OpenRequest request = new Session.OpenRequest(this).setCallback(statusCallback);
        request.setPermissions(Arrays.asList(Constants.APP_FACEBOOK_PERMISSIONS));
        session.openForRead(request);
    }
    /**
     * Unlinks only when a valid Facebook service is stored. It shows the loading dialog, clears
     * any SDK token and asks the server to delete the service. The row is reset at once without
     * waiting for the reply, whose outcome reaches oServiceRestResponse.
     */
    private void onClickFacebookLogout()
    {
        // Reset facebook login data into Server
        Service oFacebook = BriveLinCentral.getInstance().getService("facebook");
        if(oFacebook != null && oFacebook.valid) {
            
            dLoadProgress = PFDialogProgress.show(getSherlockActivity(), null, getString(R.string.loading), true, false);
            
            Session session = new Session.Builder(getSherlockActivity()).setApplicationId(getString(R.string.app_facebook_id)).build();     
            if (session != null) session.closeAndClearTokenInformation();
            
            BriveLinRestClient.deleteService(oFacebook.serviceId, oServiceRestResponse);
            // Reset data on UI button
            PFTextView mSubTitle = (PFTextView) mRootView.findViewById(R.id.settings_item_facebook_subtitle);
            mSubTitle.setText(getString(R.string.firsttime_sources_facebook_hint));
            CheckBox mCheck = (CheckBox) mRootView.findViewById(R.id.settings_item_facebook_checkbox);
            mCheck.setChecked(false);
        }
    }
    
    /**
     * Receives session state changes from the login. An opened session leads to a profile request,
     * while a session that is not open, or any exception, is logged as a cancel event.
     */
    Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception)
        {
            if (exception == null)
            {
                if (session.isOpened())
                {
                    // On a returned user, this shows the loading dialog, fills the row and links
                    // the account on the server with the user's id, access token, username, name
                    // and app id; the server reply goes to oServiceRestResponse. A null user only
                    // logs a failure event.
                    Request request = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            if(user != null) {

                                // The fragment may be detached by the time the request returns, so
                                // analytics and the dialog need the host check. The row update
                                // goes through mRootView directly.
                                if(getSherlockActivity() != null) {
                                    MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("login_facebook_success", null);
                                    dLoadProgress = PFDialogProgress.show(getSherlockActivity(), null, getString(R.string.loading), true, false);
                                }
                                
                                // Reset data on UI button
                                PFTextView mSubTitle = (PFTextView) mRootView.findViewById(R.id.settings_item_facebook_subtitle);
                                mSubTitle.setText(user.getUsername());
                                CheckBox mCheck = (CheckBox) mRootView.findViewById(R.id.settings_item_facebook_checkbox);
                                mCheck.setChecked(true);
                                
                                BriveLinRestClient.addService("facebook", String.valueOf(user.getId()), Session.getActiveSession().getAccessToken(), user.getUsername(), user.getName(), Session.getActiveSession().getApplicationId(), oServiceRestResponse);
                            }else
                                if(getSherlockActivity() != null)  MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("settings_facebook_fail", null);
                        }
                    });
                    // Sends the single profile request asynchronously, so the callback above runs
                    // after statusCallback has returned.
                    Request.executeBatchAsync(request);
                } else {
                    if(getSherlockActivity() != null)  MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("settings_facebook_cancel", null);
                }
            }
            else{
                if(getSherlockActivity() != null)  MixPanelUtils.getInstance(getSherlockActivity()).trackMixPanelEvent("settings_facebook_cancel", null);
            }
        }
    };
    
    /**
     * Forwards the result to the active session, which completes the login and fires
     * statusCallback. It then sets the Facebook box to match whether the session ended up open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Session.getActiveSession().onActivityResult(getSherlockActivity(), requestCode, resultCode, data);
        getSherlockActivity().runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                if (Session.getActiveSession().getState().isOpened())
                {
                    ((CheckBox) mRootView.findViewById(R.id.settings_item_facebook_checkbox)).setChecked(true);
                } else
                {
                    ((CheckBox) mRootView.findViewById(R.id.settings_item_facebook_checkbox)).setChecked(false);
                }
            }
        });
    }
    /**
     * Shared reply handler for both addService and deleteService, so both paths dismiss the same
     * dialog and end in the same UI states.
     */
    StatusResponseHandler oServiceRestResponse = new StatusResponseHandler()
    {

        @Override
        public void onSuccess(JsonElement response)
        {
            if (dLoadProgress != null) dLoadProgress.dismiss();
            Gson gson = new Gson();
            // Either call's reply body is parsed as a User and replaces the stored user. Sources
            // are then refreshed, and a profile-image update broadcast is sent only if the
            // fragment is still attached.
            User oUser = gson.fromJson(response, User.class);
            BriveLinCentral.getInstance().setUser(oUser);
            BriveLinRestClient.refreshSources();
            Intent broadcast = new Intent("com.brivelin.PROFILE_IMAGE_UPDATE");
            if(getSherlockActivity() != null) 
                getSherlockActivity().sendBroadcast(broadcast);
        
        }
        
        @Override
        public void onFailure(Throwable e)
        {
            // Any failure, including a failed unlink, leaves the row showing unlinked.
            if (dLoadProgress != null) dLoadProgress.dismiss();
            // Clear facebook data on UI; the text is read through the view, which has it also
            // after the fragment is detached.
            PFTextView mSubTitle = (PFTextView) mRootView.findViewById(R.id.settings_item_facebook_subtitle);
            mSubTitle.setText(R.string.firsttime_sources_facebook_hint);
            CheckBox mCheck = (CheckBox) mRootView.findViewById(R.id.settings_item_facebook_checkbox);
            mCheck.setChecked(false);
            
            // A storage violation gets its own message, and every other failure is reported as a
            // network problem.
            if (e instanceof StatusResponseHandler.StorageViolationException) {
                // The service account is already linked to another user
                if (getSherlockActivity() != null) {
                    ((BriveLinApplication)getSherlockActivity().getApplication()).onCreateDialog(getSherlockActivity(), R.string.login_alert_title_error, R.string.login_alert_other_user, R.string.login_alert_continue, null);
                }
            } else {
                if (getSherlockActivity() != null) {
                    ((BriveLinApplication)getSherlockActivity().getApplication()).onCreateDialog(getSherlockActivity(), R.string.login_alert_title_error, R.string.login_alert_no_network, R.string.login_alert_continue, null);
                }
            }
        }
    };
}
