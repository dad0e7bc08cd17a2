/*
 * Starts LoginActivity the way the launcher does, with and without a user stored in
 * BriveLinCentral. With no user, the login form and all its buttons must show. With a stored
 * skeleton, LoginActivity finishes at once and starts ActionActivity. The test builds that
 * activity from the recorded intent and checks the side-menu header and the BoardFragment in the
 * content frame. Each test ends by drawing the reached screen to a PNG with saveScreen, which
 * needs the class's native graphics mode to render real pixels.
 */
package com.brivelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Skeleton;
import com.brivelin.ui.ActionActivity;
import com.brivelin.ui.BoardFragment;
import com.brivelin.ui.LoginActivity;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starting the app as the launcher does. Also the README's start command: it saves a PNG of the
 * screen reached in target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

	@Test
	public void launcherShowsTheLoginForm() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

		assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
		// isShown also requires every parent to be visible, so this checks the whole view path
		// down to each field and button.
		for (int id : new int[] { R.id.login_email_edittext, R.id.login_password_edittext, R.id.login_button_login,
				R.id.login_button_signup, R.id.login_button_facebook, R.id.login_button_gmail })
			assertTrue(login.findViewById(id).isShown());
		assertEquals(login.getString(R.string.login_forgot_password),
				((TextView) login.findViewById(R.id.login_forgot_password_textview)).getText().toString());
		saveScreen(login, "start.png");
	}

	@Test
	public void storedUserGoesStraightToTheTimeline() throws Exception {
		// Gson reads this relaxed JSON with unquoted names and single quotes; the header text
		// checked below comes from firstName and lastName.
		BriveLinCentral.getInstance().setData(new Gson().fromJson(
				"{accessToken:'t',storage:{usedSpace:0,totalSpace:1073741824},"
				+ "user:{userId:7,firstName:'Ada',lastName:'Lo',username:'ada',services:[],labels:[],devices:[]},sources:[]}",
				Skeleton.class));

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// LoginActivity finishes during setup and leaves its next screen as a recorded start
		// intent.
		assertTrue(login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ActionActivity.class.getName(), next.getComponent().getClassName());

		// Building ActionActivity from the recorded intent carries over any extras LoginActivity
		// put in it.
		ActionActivity main = Robolectric.buildActivity(ActionActivity.class, next).setup().get();
		// Idling runs posted work before the header text and the fragment are read.
		ShadowLooper.idleMainLooper();
		assertEquals("Ada Lo", ((TextView) main.findViewById(R.id.menu_header_text)).getText().toString());
		assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BoardFragment);
		saveScreen(main, "timeline.png");
	}

	/**
	 * Relies on setup() having laid the activity out, since createBitmap throws on a zero width or
	 * height.
	 */
	static void saveScreen(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory of the test run; mkdirs does nothing when
		// the folder already exists.
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
