/*
 * Drives the storage and settings screens of ActionActivity through the clicks a user makes on its
 * side menu. Each test opens a fresh ActionActivity with open() and reads views of the current
 * main. Settings tests first call signIn(), which starts an ApiServer and signs a user in. The
 * storage test instead uses a PhotoFixture plus gallery rows added by addGalleryPhoto. Settings
 * are read back through BriveLinCentral, and the Facebook tests compare the locally stored service
 * with the one the server lists. stopServer() clears the static Facebook session state and stops
 * whichever of server and photos a test created.
 */
package com.brivelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Service;
import com.brivelin.model.Skeleton;
import com.brivelin.network.http.RequestParams;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.service.SyncStorageService;
import com.brivelin.stubs.server.ApiServer;
import com.brivelin.ui.ActionActivity;
import com.brivelin.ui.LoginActivity;
import com.brivelin.ui.SettingsWebViewActivity;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The storage and settings screens, opened from the side menu of the main screen, against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageSettingsTest {

	/**
	 * Null in the test that uses PhotoFixture instead, which is why stopServer checks it.
	 */
	private ApiServer server;
	private PhotoFixture photos;
	/**
	 * The signed-in user's skeleton; its access token and user id address the server in
	 * serverFacebook.
	 */
	private Skeleton skeleton;
	/**
	 * Replaced on each open(), so views fetched before a later open() belong to the previous
	 * activity.
	 */
	private ActionActivity main;

	/**
	 * Sets both server and skeleton, which serverFacebook and the sign-up tests need.
	 */
	private void signIn() throws Exception {
		server = TestSupport.startServer();
		skeleton = TestSupport.signIn(server, "ada@example.com");
	}

	@After
	public void stopServer() {
		// Session's signed-in user and active session are static, so clearing them keeps one
		// test's Facebook user out of the next.
		Session.setSignedInUser(null);
		Session.setActiveSession(null);
		if (server != null)
			server.stop();
		if (photos != null)
			photos.stop();
	}

	/** Opens the main screen and taps the given side-menu row. */
	private void open(int menuRow) {
		// A new activity each time, so reopening shows what was saved rather than the state of
		// earlier views.
		main = Robolectric.buildActivity(ActionActivity.class).setup().get();
		main.findViewById(menuRow).performClick();
		// Idling lets the click's posted work finish before the caller looks up the screen's
		// views.
		ShadowLooper.idleMainLooper();
	}

	private CheckBox box(int id) {
		return (CheckBox) main.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Adds a gallery photo to the provider as AutoUploadService imports it; when sent, also sends it
	 * to the server and marks the row as the upload workers leave it.
	 */
	private void addGalleryPhoto(long localId, String name, boolean sent) throws Exception {
		// Real JPEG bytes, so the stored size and fingerprint match what is sent when sent is
		// true.
		byte[] bytes = PhotoFixture.jpeg(Color.CYAN);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/Camera/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		// Taken one minute ago; the same time serves as the created, modified and uploaded time.
		long taken = System.currentTimeMillis() - 60000;
		ContentValues row = new ContentValues();
		row.put("item_owner_id", photos.userId);
		row.put("item_user_id", photos.userId);
		row.put("item_created", taken);
		row.put("item_modified", taken);
		row.put("item_uploaded", taken);
		row.put("item_width", 8);
		row.put("item_height", 8);
		row.put("item_type", "image");
		row.put("item_content_type", "image/jpeg");
		row.put("item_caption", name);
		row.put("item_size", bytes.length);
		row.put("item_local_id", localId);
		row.put("item_local_folder", "Camera");
		// The fingerprint is the lowercase hex SHA-1 of the file's bytes.
		row.put("item_local_fingerprint", DigestUtils.sha1Hex(bytes));
		row.put("item_local_fingerprint_algorithm", "1");
		row.put("item_local_path", file.getPath());
		row.put("item_state_upload", 1);
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(taken);
		// Calendar.MONTH counts from 0, so a January photo yields year*100 + 0 and a December one
		// year*100 + 11.
		row.put("item_yearmonth", calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH));
		// A sent photo gets the server's item id, its full size as uploaded and item_state_upload
		// 0; an unsent one keeps 1 and has no item_id.
		if (sent) {
			// The local id doubles as the source item id, and the upload carries no labels.
			row.put("item_id", photos.upload(String.valueOf(localId), bytes, taken, new long[0]));
			row.put("item_uploadedsize", bytes.length);
			row.put("item_state_upload", 0);
		}
		RuntimeEnvironment.getApplication().getContentResolver().insert(BriveLinContract.Items.CONTENT_URI, row);
	}

	@Test
	public void storageShowsUsageCountsAndTheUploadedList() throws Exception {
		photos = new PhotoFixture();
		// One photo sent and one only on the device give the uploaded and on-device counts
		// asserted below.
		addGalleryPhoto(501, "IMG_501.jpg", true);
		addGalleryPhoto(502, "IMG_502.jpg", false);

		open(R.id.menu_item_storage);
		// All three count lines fill in later, so the test waits until none of them is empty.
		TestSupport.await("the counts", () -> !text(R.id.storage_header_subtitle_textview).isEmpty()
				&& !text(R.id.storage_header_subsubtitle_textview).isEmpty() && !text(R.id.storage_header_subsubtitle_textview_rest).isEmpty());
		assertEquals("1% of 5.0 GB used", text(R.id.storage_header_title_textview));
		// the four downloaded photos and the sent one; one of the two on this device is sent
		assertEquals("5 photos synced", text(R.id.storage_header_subtitle_textview));
		assertEquals("1 photos uploaded", text(R.id.storage_header_subsubtitle_textview));
		assertEquals("out of 2 on this device", text(R.id.storage_header_subsubtitle_textview_rest));
		ListView list = (ListView) main.findViewById(R.id.storate_listview);
		// Only the sent photo is listed; the unsent one stays out of the uploaded list.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("IMG_501.jpg", ((TextView) row.findViewById(R.id.storage_item_title)).getText().toString());

		Skeleton data = BriveLinCentral.getInstance().getData();
		// A total space of Long.MAX_VALUE must switch the title to the unlimited text; tapping the
		// storage row again refreshes the same activity.
		data.storage.totalSpace = Long.MAX_VALUE;
		BriveLinCentral.getInstance().setData(data);
		main.findViewById(R.id.menu_item_storage).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(main.getString(R.string.menu_progress_unlimited), text(R.id.storage_header_title_textview));
	}

	@Test
	public void settingsTogglesAreSavedAndWifiOnlyTurnsRoamingOff() throws Exception {
		signIn();
		open(R.id.menu_item_settings);
		assertEquals("Ada Lo", text(R.id.settings_item_email_account));

		// Each click flips a box from its default: gallery and folder sync start on, roaming
		// starts off.
		box(R.id.settings_item_sync_gallery_checkbox).performClick();
		box(R.id.settings_item_sync_folders_checkbox).performClick();
		box(R.id.settings_item_sync_roaming_checkbox).performClick();
		// Each read passes the opposite of the expected value as its default, so it passes only if
		// the click stored a value.
		assertFalse(BriveLinCentral.getBoolean("sync_gallery", true));
		assertFalse(BriveLinCentral.getBoolean("sync_import_folder", true));
		assertTrue(BriveLinCentral.getBoolean("sync_when_roaming", false));

		CheckBox roaming = box(R.id.settings_item_sync_roaming_checkbox);
		// Turning Wi-Fi only on stores it and also forces roaming off, unchecked and disabled.
		box(R.id.settings_item_over3g_checkbox).performClick();
		assertTrue(BriveLinCentral.getBoolean("sync_with_only_wifi", false));
		assertFalse(BriveLinCentral.getBoolean("sync_when_roaming", true));
		assertFalse(roaming.isChecked());
		assertFalse(roaming.isEnabled());
		// Turning Wi-Fi only off again re-enables roaming but does not restore its earlier checked
		// state.
		box(R.id.settings_item_over3g_checkbox).performClick();
		assertTrue(roaming.isEnabled());
		assertFalse(roaming.isChecked());

		// Shown again, the screen reads what was saved.
		box(R.id.settings_item_over3g_checkbox).performClick();
		// Wi-Fi only was switched back on before reopening, so the new screen must show roaming
		// disabled from the saved values alone.
		open(R.id.menu_item_settings);
		assertFalse(box(R.id.settings_item_sync_gallery_checkbox).isChecked());
		assertFalse(box(R.id.settings_item_sync_folders_checkbox).isChecked());
		assertTrue(box(R.id.settings_item_over3g_checkbox).isChecked());
		assertFalse(box(R.id.settings_item_sync_roaming_checkbox).isEnabled());
	}

	/**
	 * Only id, name and username are set; the settings subtitle later shows the username.
	 */
	private static GraphUser facebookUser(String id) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		map.put("name", "Ada Lo");
		map.put("username", "ada.lo");
		return new GraphUser(map);
	}

	private Service storedFacebook() {
		// Null while no Facebook service is stored locally.
		return BriveLinCentral.getInstance().getService("facebook");
	}

	private Service serverFacebook() {
		// Fetches the user again from the server with the user's own token and returns its
		// facebook service, or null when the server lists none.
		Skeleton onServer = new Gson().fromJson(TestSupport.client(skeleton.accessToken)
				.get(server.getBaseUrl() + "users/" + skeleton.user.userId), Skeleton.class);
		for (Service service : onServer.user.services)
			if (service.serviceName.equals("facebook"))
				return service;
		return null;
	}

	@Test
	public void facebookLinksThroughTheSignInAndUnlinks() throws Exception {
		signIn();
		open(R.id.menu_item_settings);
		final CheckBox linked = box(R.id.settings_item_facebook_checkbox);

		// No one signs in: a cancel leaves it unlinked.
		main.findViewById(R.id.settings_facebook_button).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(linked.isChecked());
		assertNull(storedFacebook());

		// From here the Facebook sign-in returns account 1001.
		Session.setSignedInUser(facebookUser("1001"));
		main.findViewById(R.id.settings_facebook_button).performClick();
		// Linking completes after the click returns, so the test waits for the stored service
		// before checking the views.
		TestSupport.await("facebook linked", new Callable<Boolean>() {
			public Boolean call() {
				return storedFacebook() != null;
			}
		});
		assertTrue(linked.isChecked());
		assertEquals("ada.lo", text(R.id.settings_item_facebook_subtitle));
		assertTrue(storedFacebook().valid);
		// The server holds the same Facebook account id as the one signed in.
		assertEquals("1001", serverFacebook().serviceUserId);

		// A second tap unlinks: the box clears at once, while the stored service goes away later.
		main.findViewById(R.id.settings_facebook_button).performClick();
		assertFalse(linked.isChecked());
		TestSupport.await("facebook unlinked", new Callable<Boolean>() {
			public Boolean call() {
				return storedFacebook() == null;
			}
		});
		assertNull(serverFacebook());
		// Once unlinked, the subtitle falls back to the hint text.
		assertEquals(main.getString(R.string.firsttime_sources_facebook_hint), text(R.id.settings_item_facebook_subtitle));
	}

	@Test
	public void facebookAccountOfAnotherUserIsRefused() throws Exception {
		signIn();
		// A second user links Facebook account 1001 on the server first, straight through the API.
		Skeleton other = TestSupport.signUp(server, "bo@example.com", "secret", "Bo", "Ri");
		RequestParams params = new RequestParams();
		params.put("serviceName", "facebook");
		params.put("serviceUserId", "1001");
		TestSupport.client(other.accessToken).post(server.getBaseUrl() + "users/" + other.user.userId + "/services", params);

		open(R.id.menu_item_settings);
		Session.setSignedInUser(facebookUser("1001"));
		main.findViewById(R.id.settings_facebook_button).performClick();
		// Linking the same account from the signed-in user must end in the other-user dialog and
		// leave nothing stored locally or on the server.
		TestSupport.awaitDialog(main, R.string.login_alert_other_user);
		assertFalse(box(R.id.settings_item_facebook_checkbox).isChecked());
		assertNull(storedFacebook());
		assertNull(serverFacebook());
	}

	@Test
	public void pagesFeedbackAndLogout() throws Exception {
		signIn();
		open(R.id.menu_item_settings);
		// Parallel arrays: row i must open a page titled titles[i] whose URL ends in pages[i].
		int[] rows = { R.id.settings_terms, R.id.settings_privacy, R.id.settings_help };
		int[] titles = { R.string.settings_terms, R.string.settings_privacy, R.string.settings_help };
		String[] pages = { "tos", "privacy", "aboutus" };
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(rows[i]).performClick();
			Intent page = shadowOf(main).getNextStartedActivity();
			assertEquals(SettingsWebViewActivity.class.getName(), page.getComponent().getClassName());
			// The started intent is built into a real activity to check its action bar title and
			// the URL its WebView loaded.
			SettingsWebViewActivity web = Robolectric.buildActivity(SettingsWebViewActivity.class, page).setup().get();
			assertEquals(main.getString(titles[i]), web.getSupportActionBar().getTitle().toString());
			WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
			assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("/" + pages[i]));
		}

		main.findViewById(R.id.settings_contact).performClick();
		Intent mail = shadowOf(main).getNextStartedActivity();
		// Contact opens a send intent typed as an e-mail message.
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());

		// Values other than the defaults, so their reset by logout is observable.
		BriveLinCentral.putString("revision_v2", "[{\"start\":1,\"end\":4}]");
		BriveLinCentral.putLong("max_local_id", 5);
		// A row waiting for its file upload (uploads are off), with the service running: logout
		// returns it to pending.
		BriveLinCentral.setAutoUploadPhotos(false);
		ContentValues waiting = new ContentValues();
		waiting.put("item_local_id", 5);
		waiting.put("item_user_id", BriveLinCentral.getInstance().getData().user.userId);
		waiting.put("item_state_upload", 4);
		waiting.put("item_type", "image");
		waiting.put("item_content_type", "image/jpeg");
		main.getContentResolver().insert(BriveLinContract.Items.CONTENT_URI, waiting);
		// Created before logout and reused after it, to show that a running service follows the
		// account signed in later.
		ServiceController<SyncStorageService> sync = Robolectric.buildService(SyncStorageService.class).create();
		// Kept to sign the same user back in after logout.
		Skeleton user = BriveLinCentral.getInstance().getData();
		main.findViewById(R.id.settings_button_logout).performClick();
		// Logout clears the token and resets the revision list and both local id bounds; the
		// defaults passed are 0, so these values were written on purpose.
		assertTrue(BriveLinCentral.isEmptyToken());
		assertEquals("[]", BriveLinCentral.getString("revision_v2", null));
		assertEquals(Long.MIN_VALUE, BriveLinCentral.getLong("max_local_id", 0));
		assertEquals(Long.MAX_VALUE, BriveLinCentral.getLong("min_local_id", 0));
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		// The same user signed in again finds no rows, so the gallery is imported once more only.
		BriveLinCentral.getInstance().setData(user);
		Cursor items = main.getContentResolver().query(BriveLinContract.Items.CONTENT_URI, null, null, null, null);
		assertEquals(0, items.getCount());
		items.close();

		// Another account signed in in the same process: the running sync service downloads its data.
		Skeleton other = TestSupport.signIn(server, "bob@example.com");
		RequestParams label = new RequestParams();
		label.put("label", "Trips");
		TestSupport.client(other.accessToken).post(server.getBaseUrl() + "users/" + other.user.userId + "/labels", label);
		// Clears earlier broadcasts so the wait below sees only those sent during this download.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		sync.withIntent(new Intent(SyncStorageService.ACTION_DOWNLOAD)).startCommand(0, 1);
		// The download counts as finished once a broadcast without EXTRA_TEXT has been sent.
		TestSupport.await("the download", new Callable<Boolean>() {
			public Boolean call() {
				for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
					if (sent.getStringExtra(Intent.EXTRA_TEXT) == null)
						return true;
				return false;
			}
		});
		// The label is read from BriveLinCentral's data, so the download must have replaced the
		// stored user with the new account's.
		assertEquals("Trips", BriveLinCentral.getInstance().getData().user.labels.get(0).label);
		sync.destroy();
	}
}
