package com.brivelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Skeleton;
import com.brivelin.network.http.RequestParams;
import com.brivelin.stubs.server.ApiServer;
import com.brivelin.ui.ActionActivity;
import com.brivelin.ui.FirstTimeActivity;
import com.brivelin.ui.LoginActivity;
import com.brivelin.ui.SignUpActivity;
import com.brivelin.ui.widgets.PFDialogProgress;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The account jobs from their screens, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private ApiServer server;

	@Before
	public void startServer() throws Exception {
		server = TestSupport.startServer();
	}

	@After
	public void stopServer() {
		server.stop();
		Session.setSignedInUser(null);
		Session.setActiveSession(null);
	}

	private LoginActivity typeLogin(String email, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_email_edittext)).setText(email);
		((EditText) login.findViewById(R.id.login_password_edittext)).setText(password);
		login.findViewById(R.id.login_button_login).performClick();
		return login;
	}

	@Test
	public void emailSignInOpensTheMainScreen() throws Exception {
		TestSupport.signUp(server, "ada@example.com", "secret", "Ada", "Lo");

		final LoginActivity login = typeLogin("ada@example.com", "secret");
		TestSupport.await("ActionActivity", new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ActionActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("ada@example.com", BriveLinCentral.getInstance().getData().user.email);
		assertNotNull(BriveLinCentral.getInstance().getData().accessToken);
	}

	@Test
	public void wrongPasswordShowsTheNoMatchDialogAndKeepsTheForm() throws Exception {
		TestSupport.signUp(server, "ada@example.com", "secret", "Ada", "Lo");

		LoginActivity login = typeLogin("ada@example.com", "wrong");
		TestSupport.awaitDialog(login, R.string.login_alert_no_matching);
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
		assertEquals(true, BriveLinCentral.isEmptyToken());
	}

	@Test
	public void loginFormErrorsShowTheirDialogsAndKeepTheForm() throws Exception {
		String[][] cases = { { " ", "secret" }, { "ada@", "secret" }, { "ada@example.com", "secret" } };
		int[] bodies = { R.string.login_alert_empty_fields, R.string.login_alert_email_error, R.string.login_alert_no_network };
		// the last case meets a server that does not answer: a closed port of 127.0.0.1
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		String noServer = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		closed.close();
		for (int i = 0; i < cases.length; i++) {
			if (i == 2)
				BriveLinCentral.putString("api_base_url", noServer);
			LoginActivity login = typeLogin(cases[i][0], cases[i][1]);
			TestSupport.awaitDialog(login, bodies[i]);
			assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
			assertFalse(login.isFinishing());
		}
		assertTrue(BriveLinCentral.isEmptyToken());
	}

	@Test
	public void gmailButtonShowsTheNotEnabledDialog() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_button_gmail).performClick();
		TestSupport.awaitDialog(login, R.string.login_alert_title_beta_gmail);
	}

	@Test
	public void signUpFromTheLoginScreenOpensTheFirstTimeScreen() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_email_edittext, "bo@example.com");
		login.findViewById(R.id.login_button_signup).performClick();
		SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		assertEquals("bo@example.com", text(signUp, R.id.signup_email_edittext));

		fillSignUp(signUp, "Bo", "Ek", "bo@example.com", "pass", "pass");
		assertEquals(FirstTimeActivity.class.getName(), nextScreen(signUp).getComponent().getClassName());
		assertEquals("bo@example.com", BriveLinCentral.getInstance().getData().user.email);
		assertNotNull(BriveLinCentral.getInstance().getData().accessToken);
	}

	@Test
	public void signUpErrorsShowTheirDialogs() throws Exception {
		TestSupport.signUp(server, "ada@example.com", "secret", "Ada", "Lo");
		String[][] cases = { { "Bo", " ", "bo@example.com", "pass", "pass" }, { "Bo", "Ek", "bo@", "pass", "pass" },
				{ "Bo", "Ek", "bo@example.com", "abc", "abc" }, { "Bo", "Ek", "bo@example.com", "pass", "pasz" },
				{ "Bo", "Ek", "ada@example.com", "pass", "pass" } };
		int[] bodies = { R.string.login_alert_empty_fields, R.string.login_alert_email_error, R.string.login_alert_password_short,
				R.string.login_alert_verify_password, R.string.login_alert_already };
		SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		for (int i = 0; i < cases.length; i++) {
			fillSignUp(signUp, cases[i]);
			TestSupport.awaitDialog(signUp, bodies[i]);
			assertFalse(signUp.isFinishing());
		}
		assertTrue(BriveLinCentral.isEmptyToken());
	}

	@Test
	public void forgotPasswordMailsAKnownUser() throws Exception {
		TestSupport.signUp(server, "ada@example.com", "secret", "Ada", "Lo");
		LoginActivity login = resetPassword(null, "ada@example.com");
		TestSupport.awaitDialog(login, R.string.resetpassword_email_sent);
		assertEquals(1, server.getMails().size());
		assertEquals("ada@example.com", server.getMails().get(0).to);
	}

	@Test
	public void forgotPasswordErrorsShowTheirDialogs() throws Exception {
		LoginActivity login = resetPassword(null, "nobody@example.com");
		TestSupport.awaitDialog(login, R.string.forgot_password_unknown_email);
		resetPassword(login, "nobody@");
		TestSupport.awaitDialog(login, R.string.login_alert_email_error);
		assertTrue(server.getMails().isEmpty());
	}

	@Test
	public void facebookWithoutASignedInUserIsACancel() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_button_facebook).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		// a request would have shown the progress dialog
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void facebookSignInOfALinkedAccountOpensTheMainScreen() throws Exception {
		linkFacebook(TestSupport.signUp(server, "ada@example.com", "secret", "Ada", "Lo"), "1001");
		Session.setSignedInUser(facebookUser("1001"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_button_facebook).performClick();
		assertEquals(ActionActivity.class.getName(), nextScreen(login).getComponent().getClassName());
		assertEquals("ada@example.com", BriveLinCentral.getInstance().getData().user.email);
	}

	@Test
	public void facebookSignInOfAnUnknownAccountSignsUpAndLinksIt() throws Exception {
		Session.setSignedInUser(facebookUser("1002"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_button_facebook).performClick();
		SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, nextScreen(login)).setup().get();
		assertEquals("cy@example.com", text(signUp, R.id.signup_email_edittext));
		assertEquals("Cy", text(signUp, R.id.signup_first_edittext));
		assertEquals("Dee", text(signUp, R.id.signup_last_edittext));

		fillSignUp(signUp, "Cy", "Dee", "cy@example.com", "pass", "pass");
		assertEquals(FirstTimeActivity.class.getName(), nextScreen(signUp).getComponent().getClassName());
		assertEquals("cy@example.com", BriveLinCentral.getInstance().getData().user.email);
		assertEquals("1002", BriveLinCentral.getInstance().getService("facebook").serviceUserId);
	}

	/** The account is made, but another user linked the Facebook account meanwhile. */
	@Test
	public void facebookSignUpWhoseLinkFailsShowsTheErrorOnTheSignUpScreen() throws Exception {
		Session.setSignedInUser(facebookUser("1005"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_button_facebook).performClick();
		SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, nextScreen(login)).setup().get();
		linkFacebook(TestSupport.signUp(server, "bo@example.com", "secret", "Bo", "Ek"), "1005");

		fillSignUp(signUp, "Cy", "Dee", "cy@example.com", "pass", "pass");
		TestSupport.awaitDialog(signUp, R.string.login_alert_no_network);
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog instanceof PFDialogProgress && dialog.isShowing());
		assertFalse(signUp.isFinishing());
	}

	@Test
	public void firstTimeScreenSavesTheGalleryChoiceLinksFacebookAndGoesOn() throws Exception {
		TestSupport.signIn(server, "ada@example.com");
		Session.setSignedInUser(facebookUser("1003"));
		FirstTimeActivity first = Robolectric.buildActivity(FirstTimeActivity.class).setup().get();
		ShadowLooper.idleMainLooper();

		row(first, 0).findViewById(R.id.firsttime_item_checkbox).performClick();
		assertFalse(BriveLinCentral.getBoolean("sync_gallery", true));

		row(first, 1).performClick();
		TestSupport.await("Facebook linked", () -> BriveLinCentral.getInstance().getService("facebook") != null);
		assertEquals("1003", BriveLinCentral.getInstance().getService("facebook").serviceUserId);
		assertFacebookRow(first, "Cy Dee", true);

		row(first, 1).performClick();
		TestSupport.await("Facebook unlinked", () -> BriveLinCentral.getInstance().getService("facebook") == null);
		assertFacebookRow(first, first.getString(R.string.firsttime_sources_facebook_hint), false);

		shadowOf(first).clickMenuItem(R.id.menu_firsttime_next);
		assertTrue(first.isFinishing());
		assertEquals(ActionActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void firstTimeFacebookOfAnotherUserShowsTheOtherUserDialog() throws Exception {
		linkFacebook(TestSupport.signUp(server, "bo@example.com", "secret", "Bo", "Ek"), "1004");
		TestSupport.signIn(server, "ada@example.com");
		Session.setSignedInUser(facebookUser("1004"));
		FirstTimeActivity first = Robolectric.buildActivity(FirstTimeActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		row(first, 1).performClick();
		TestSupport.awaitDialog(first, R.string.login_alert_other_user);
		assertNull(BriveLinCentral.getInstance().getService("facebook"));
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void fillSignUp(SignUpActivity signUp, String... fields) {
		int[] ids = { R.id.signup_first_edittext, R.id.signup_last_edittext, R.id.signup_email_edittext,
				R.id.signup_password_edittext, R.id.signup_password__verify_edittext };
		for (int i = 0; i < ids.length; i++)
			type(signUp, ids[i], fields[i]);
		signUp.findViewById(R.id.signup_button_signup).performClick();
	}

	/** Waits for the screen to finish and returns the one it started. */
	private static Intent nextScreen(final Activity activity) throws Exception {
		TestSupport.await("the next screen", () -> activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Sends a reset from the forgot-password dialog of the login screen (a new one when null). */
	private static LoginActivity resetPassword(LoginActivity login, String email) {
		if (login == null)
			login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_forgot_password_textview).performClick();
		ShadowLooper.idleMainLooper();
		View dialog = login.getSupportFragmentManager().findFragmentByTag("reset").getView();
		((EditText) dialog.findViewById(R.id.resetpassword_email_edittext)).setText(email);
		dialog.findViewById(R.id.reset_button_reset).performClick();
		return login;
	}

	private static GraphUser facebookUser(String id) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		map.put("name", "Cy Dee");
		map.put("first_name", "Cy");
		map.put("last_name", "Dee");
		map.put("username", "cy.dee");
		map.put("email", "cy@example.com");
		return new GraphUser(map);
	}

	/** Links a Facebook account to the user on the server, as another device would. */
	private void linkFacebook(Skeleton skeleton, String facebookId) {
		RequestParams params = new RequestParams();
		params.put("serviceName", "facebook");
		params.put("serviceUserId", facebookId);
		params.put("fullName", "Bo Ek");
		TestSupport.client(skeleton.accessToken).post(server.getBaseUrl() + "users/" + skeleton.user.userId + "/services", params);
	}

	private static View row(FirstTimeActivity first, int position) {
		return ((ListView) first.findViewById(R.id.firsttime_accounts_listview)).getChildAt(position);
	}

	private static void assertFacebookRow(FirstTimeActivity first, String subtitle, boolean checked) {
		assertEquals(subtitle, ((TextView) row(first, 1).findViewById(R.id.firsttime_item_subtitle)).getText().toString());
		assertEquals(checked, ((CheckBox) row(first, 1).findViewById(R.id.firsttime_item_checkbox)).isChecked());
	}
}
