package com.brivelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.stubs.server.ApiServer;
import com.brivelin.ui.ActionActivity;
import com.brivelin.ui.LoginActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
