/*
 * Runs the automatic upload end to end under Robolectric. Photos are written as real image files
 * into a temporary folder that the media provider lists. AutoUploadService imports them into the
 * items provider, and SyncStorageService sends them to an ApiServer on a local port. Robolectric
 * only records started services, so the test keeps its own map of ServiceControllers, and
 * deliver() hands each started intent to the matching controller, destroying services that stopped
 * themselves. Assertions read the provider through column(), which joins values in item_local_id
 * order, and read the server over HTTP with the user's token.
 */
package com.brivelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Label;
import com.brivelin.model.Revision;
import com.brivelin.model.Skeleton;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.service.AutoUploadService;
import com.brivelin.service.SyncStorageService;
import com.brivelin.stubs.media.MediaStoreStandIn;
import com.brivelin.stubs.server.ApiServer;
import com.brivelin.ui.ActionActivity;
import com.brivelin.ui.PhotoViewActivity;
import com.brivelin.ui.widgets.HeaderListView;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLooper;

/**
 * Automatic upload: the boot receiver, the import of new photos from the media store (its
 * stand-in lists a temporary folder) and SyncStorageService's upload to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncUploadTest {

	/**
	 * The last-modified time given to every photo. The import test expects it back as item_created
	 * and as item_yearmonth 201402, which is 2014 * 100 + 2, because Calendar.MARCH is 2 when
	 * months count from 0. GregorianCalendar uses the default time zone, so the value is fixed
	 * within one run.
	 */
	private static final long MARCH_2014 = new GregorianCalendar(2014, Calendar.MARCH, 10).getTimeInMillis();

	private Application app;
	private ApiServer server;
	/**
	 * The temporary folder the media provider lists. photo() creates one subfolder per folder
	 * name, so tearDown deletes exactly two levels.
	 */
	private File pictures;
	/** The services the test has started, by class name, as the system keeps them. */
	private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<String, ServiceController<? extends Service>>();
	/**
	 * The start id passed to startCommand. It only grows, so start ids rise from 1 across every
	 * service and every test step.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Gives every test a fresh server and points the app's base URLs at it before any sign-in.
		server = TestSupport.startServer();
		pictures = Files.createTempDirectory("pictures").toFile();
		// Registers the media provider under the authority "media" and sets its folder, so that
		// queries of the media store list the files under pictures.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").folder = pictures;
	}

	@After
	public void tearDown() throws Exception {
		// Joins the sync threads first, so that no upload is still writing to the provider or the
		// server while the services are destroyed and the server stops.
		awaitSyncThreads();
		for (ServiceController<? extends Service> c : running.values())
			c.destroy();
		server.stop();
		// listFiles is not null here because createTempDirectory made the folder, and each
		// subfolder holds only the files photo() wrote.
		for (File dir : pictures.listFiles()) {
			for (File f : dir.listFiles())
				f.delete();
			dir.delete();
		}
		pictures.delete();
	}

	@Test
	public void bootStartsTheUploadServiceOnlyForAStoredUserWithUploadOn() {
		// getNextStartedService also removes the intent it returns, so each check sees only what
		// the boot just before it started.
		boot();
		assertNull(shadowOf(app).getNextStartedService());

		TestSupport.signIn(server, "ada@example.com");
		BriveLinCentral.setAutoUploadPhotos(false);
		boot();
		assertNull(shadowOf(app).getNextStartedService());

		BriveLinCentral.setAutoUploadPhotos(true);
		boot();
		// The boot starts AutoUploadService only once a user is stored and auto upload is on.
		assertEquals(AutoUploadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void newPhotosAreImportedOnceAsPendingItemsAndTheUploadIsAsked() throws Exception {
		Skeleton user = TestSupport.signIn(server, "ada@example.com");
		File a = photo("Camera", "a.jpg", 40, 30);
		photo("Camera", "b.jpg", 20, 10);
		// The test never delivers the upload intent, so SyncStorageService does not run here and
		// the rows keep the state the import gave them.
		importPhotos(2);
		assertTrue(uploadAsked());

		File c = photo("Screenshots", "c.png", 12, 24);
		// Importing again after a third file adds one row and leaves the first two as they were.
		// Local ids stay 1 to 3, and the min and max local ids kept in BriveLinCentral span them.
		importPhotos(3);
		assertEquals("1,2,3", column("item_local_id", null));
		assertEquals(3, BriveLinCentral.getLong("max_local_id", 0));
		assertEquals(1, BriveLinCentral.getLong("min_local_id", 0));

		// The projection is a single string, so the columns are read back by position, 0 to 12, in
		// the order written here.
		Cursor row = rows("item_owner_id, item_user_id, item_size, item_width, item_height, item_local_fingerprint,"
				+ " item_local_folder, item_yearmonth, item_created, item_local_path, item_content_type, item_caption, item_state_upload",
				"item_local_id=1");
		row.moveToFirst();
		assertEquals(user.user.userId, row.getLong(0));
		assertEquals(user.user.userId, row.getLong(1));
		assertEquals(a.length(), row.getLong(2));
		assertEquals(40, row.getInt(3));
		assertEquals(30, row.getInt(4));
		assertEquals(DigestUtils.sha1Hex(Files.readAllBytes(a.toPath())), row.getString(5));
		assertEquals("Camera", row.getString(6));
		assertEquals(201402, row.getInt(7));
		assertEquals(MARCH_2014, row.getLong(8));
		assertEquals(a.getPath(), row.getString(9));
		assertEquals("image/jpeg", row.getString(10));
		assertEquals("a.jpg", row.getString(11));
		// A freshly imported row is expected in upload state 1.
		assertEquals(1, row.getInt(12));
		row.close();
		// A PNG in another folder is expected to take that folder's name and the image/png type.
		assertEquals("Screenshots,image/png", column("item_local_folder || ',' || item_content_type", "item_local_path='" + c + "'"));
	}

	/** A photo not uploaded yet shows from the media store, in the timeline and in the viewer. */
	@Test
	public void aPhotoNotUploadedYetShowsFromTheMediaStore() throws Exception {
		TestSupport.signIn(server, "ada@example.com");
		photo("Camera", "a.jpg", 40, 30);
		importPhotos(1);
		// setup() creates, starts and resumes the activity, and the idle then lets the timeline
		// load the imported row.
		ActionActivity main = Robolectric.buildActivity(ActionActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		// Before any upload, the cell is tagged with the provider's _id (see TimelineTest.cell);
		// here there is only one row.
		final ImageView cell = TimelineTest.cell((HeaderListView) main.findViewById(R.id.board_listview), Long.parseLong(column("_id", null)));
		cell.performClick();
		final PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Both images load in the background, so the test waits. A cell width of 40 matches the
		// file's own width, because the server has no copy of the photo.
		TestSupport.await("the photo", new Callable<Boolean>() {
			public Boolean call() {
				ImageView thumb = (ImageView) viewer.findViewById(R.id.photoviewThumbView);
				return TimelineTest.bitmap(cell) != null && thumb != null && TimelineTest.bitmap(thumb) != null;
			}
		});
		assertEquals(40, TimelineTest.bitmap(cell).getWidth());
	}

	@Test
	public void theUploadIsAskedOnlyOnAnAllowedNetwork() throws Exception {
		TestSupport.signIn(server, "ada@example.com");
		photo("Camera", "a.jpg", 8, 8);
		BriveLinCentral.setAutoUploadOnlyOnWiFi(true);
		// With only-WiFi on and a mobile network, the import must not ask for an upload.
		network(ConnectivityManager.TYPE_MOBILE, false);
		importPhotos(1);
		assertTrue(!uploadAsked());

		// Switching to WiFi is sent as a connectivity broadcast, and that broadcast alone asks for
		// the upload of the row still pending.
		network(ConnectivityManager.TYPE_WIFI, false);
		assertTrue(uploadAsked());

		// With mobile roaming and only-WiFi off, nothing is asked until roaming is allowed as
		// well.
		network(ConnectivityManager.TYPE_MOBILE, true);
		BriveLinCentral.setAutoUploadOnlyOnWiFi(false);
		assertTrue(!uploadAsked());
		BriveLinCentral.setAutoUploadAlsoWhenRoaming(true);
		assertTrue(uploadAsked());
	}

	@Test
	public void uploadSendsTheMetadataWithAFolderLabelThenTheFiles() throws Exception {
		Skeleton user = TestSupport.signIn(server, "ada@example.com");
		File[] files = { photo("Camera", "a.jpg", 40, 30), photo("Camera", "b.jpg", 20, 10), photo("Screenshots", "c.png", 12, 24) };
		importPhotos(3);
		// run() keeps delivering intents to the services until all three rows show state 0 and no
		// row is left with item_id 0.
		run("the upload", new Callable<Boolean>() {
			public Boolean call() {
				return "0,0,0".equals(column("item_state_upload", null)) && column("_id", "item_id=0").equals("");
			}
		});

		Revision revision = new Gson().fromJson(TestSupport.client(user.accessToken).get(server.getBaseUrl() + "users/"
				+ user.user.userId + "/images?minRevision=0"), Revision.class);
		// Three items are expected, with two labels, one for each folder.
		assertEquals(3, revision.items.length);
		Label[] labels = new Gson().fromJson(TestSupport.client(user.accessToken).get(server.getBaseUrl() + "users/"
				+ user.user.userId).getAsJsonObject().getAsJsonObject("user").get("labels"), Label[].class);
		assertEquals(2, labels.length);
		for (com.brivelin.model.Item item : revision.items) {
			// The server item's source id is the local id, 1 to 3, which maps each item back to
			// its file at index i. The order of the server's list is not relied on.
			int i = Integer.parseInt(item.sources[0].sourceItemId) - 1;
			assertEquals(files[i].getName(), item.caption);
			assertEquals(files[i].length(), item.uploadedSize);
			// Each item carries exactly one label, and that label is named after its file's
			// folder.
			assertEquals(1, item.labels.length);
			for (Label label : labels)
				if (label.id == item.labels[0])
					assertEquals(files[i].getParentFile().getName(), label.label);
			// The server's raw bytes must equal the file's, and the row with this local id must
			// hold the server's item id.
			assertArrayEquals(Files.readAllBytes(files[i].toPath()), raw(user, item.itemId));
			assertEquals("0", column("item_state_upload", "item_local_id=" + (i + 1) + " AND item_id=" + item.itemId));
		}
	}

	@Test
	public void aFailedUploadWaitsForTheRetryAlarmAndAMissingFileIsDropped() throws Exception {
		final Skeleton user = TestSupport.signIn(server, "ada@example.com");
		// With sync_import_folder off, no folder label is made, which the last assertion checks as
		// an empty label list.
		BriveLinCentral.putBoolean("sync_import_folder", false);
		File a = photo("Camera", "a.jpg", 8, 8);
		photo("Camera", "b.jpg", 8, 8);
		importPhotos(2);
		// Waits for both rows to reach state 2, the point this test calls the metadata, and then
		// keeps the server ids they received.
		run("the metadata", new Callable<Boolean>() {
			public Boolean call() {
				return "2,2".equals(column("item_state_upload", null));
			}
		});
		final long[] ids = { Long.parseLong(column("item_id", "item_local_id=1")), Long.parseLong(column("item_id", "item_local_id=2")) };

		// With the server down and b.jpg deleted, the test expects b's row to be removed and a's
		// row to end in state 6, so column() lists only local id 1.
		server.stop();
		new File(pictures, "Camera/b.jpg").delete();
		run("the failed upload", new Callable<Boolean>() {
			public Boolean call() {
				return "6".equals(column("item_state_upload", null));
			}
		});
		assertEquals("1", column("item_local_id", null));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// No retry alarm is expected while SyncStorageService is still alive.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		// The service stays while uploads have failed; the system stops it.
		running.remove(SyncStorageService.class.getName()).destroy();
		// Destroying the service is what leaves exactly one alarm scheduled.
		assertEquals(1, alarms.getScheduledAlarms().size());

		server.start();
		// Stores the base URL again after the restart, so the app uses the one the server reports
		// now.
		BriveLinCentral.putString("api_base_url", server.getBaseUrl());
		// Clears the old started intents, so that firing the alarm's PendingIntent leaves the
		// retry intent at the head of the queue.
		shadowOf(app).clearStartedServices();
		alarms.getScheduledAlarms().get(0).operation.send();
		assertEquals(SyncStorageService.ACTION_RETRY, shadowOf(app).peekNextStartedService().getAction());
		// Delivers the retry until the row reaches state 0 and the service has stopped itself. The
		// service must be destroyed before the test checks that the alarm is gone.
		run("the retried upload", new Callable<Boolean>() {
			public Boolean call() {
				return "0".equals(column("item_state_upload", null)) && stoppedItself(SyncStorageService.class);
			}
		});
		running.remove(SyncStorageService.class.getName()).destroy();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertArrayEquals(Files.readAllBytes(a.toPath()), raw(user, ids[0]));
		// raw() returns null on any answer other than 200, which shows that b's item got no file
		// on the server.
		assertNull(raw(user, ids[1]));
		assertEquals(0, new Gson().fromJson(TestSupport.client(user.accessToken).get(server.getBaseUrl() + "users/"
				+ user.user.userId), Skeleton.class).user.labels.size());
	}

	@Test
	public void cancelStopsAfterTheCurrentRowAndReturnsWaitingRowsToPending() throws Exception {
		TestSupport.signIn(server, "ada@example.com");
		photo("Camera", "a.jpg", 8, 8);
		photo("Camera", "b.jpg", 8, 8);
		photo("Camera", "c.jpg", 8, 8);
		importPhotos(3);
		// The user cancels while the first row's metadata is being sent.
		final boolean[] cancelled = { false };
		// The observer runs on every change to the items provider. The flag makes it cancel only
		// once, at the first change that shows a row in state 3.
		app.getContentResolver().registerContentObserver(BriveLinContract.Items.CONTENT_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				if (!cancelled[0] && !column("_id", "item_state_upload=3").equals("")) {
					cancelled[0] = true;
					// cancel() delivers the broadcast synchronously, so the service receives it
					// inside this callback.
					cancel();
				}
			}
		});
		run("the cancelled upload", new Callable<Boolean>() {
			public Boolean call() {
				// After the cancel, the first row is expected at 2, the others back at 1, and the
				// service stopped by itself.
				return "2,1,1".equals(column("item_state_upload", null)) && stoppedItself(SyncStorageService.class);
			}
		});
		// item_local_id * (item_id != 0) yields the local id for rows that have a server id and 0
		// otherwise. "1,0,0" shows that only the current row got one.
		assertEquals("1,0,0", column("item_local_id * (item_id != 0)", null));

		// Rows wait while uploads are not allowed; a cancel returns them to pending.
		running.remove(SyncStorageService.class.getName()).destroy();
		network(ConnectivityManager.TYPE_MOBILE, false);
		BriveLinCentral.setAutoUploadOnlyOnWiFi(true);
		// This service is created but never given a start command. Its creation alone is expected
		// to move the rows to 4,3,3 while only WiFi is allowed and the network is mobile.
		ServiceController<SyncStorageService> bound = Robolectric.buildService(SyncStorageService.class).create();
		assertEquals("4,3,3", column("item_state_upload", null));
		cancel();
		assertEquals("2,1,1", column("item_state_upload", null));
		// They wait again on a network that is not allowed, and an allowed one returns them to pending.
		network(ConnectivityManager.TYPE_MOBILE, false);
		// The rows go back to waiting on a network that is not allowed, and switching to WiFi
		// returns them to 2,1,1.
		assertEquals("4,3,3", column("item_state_upload", null));
		network(ConnectivityManager.TYPE_WIFI, false);
		assertEquals("2,1,1", column("item_state_upload", null));
		// bound is not in running, so tearDown would not destroy it and it is destroyed here.
		bound.destroy();
	}

	private void boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Robolectric queues the boot receiver on the main looper; the idle runs it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void cancel() {
		// sendBroadcastSync runs the registered receivers before it returns, so the provider can
		// be checked right after.
		LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(SyncStorageService.ACTION_CANCEL_UPLOAD));
	}

	/** A photo taken in March 2014, as a JPEG or PNG file in the folder under the pictures. */
	private File photo(String folder, String name, int width, int height) throws Exception {
		File file = new File(pictures, folder + "/" + name);
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The colour comes from the name's first letter, so files with different names differ in
		// content. For example, 'a' (97) gives a red of 97 * 40 % 256 = 40, and 'b' gives 80.
		bitmap.eraseColor(Color.rgb(name.charAt(0) * 40 % 256, 80, 160));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The extension picks the format, and the import test expects it back as the content
			// type.
			bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Set after the write, because writing the file would replace the modification time.
		file.setLastModified(MARCH_2014);
		return file;
	}

	/**
	 * Has AutoUploadService import after a media change, as the media scanner reports one, and
	 * waits for the count of rows.
	 */
	private void importPhotos(int count) throws Exception {
		// The first call starts AutoUploadService through deliver(), and later calls reuse it. The
		// leftover started intents are cleared, so that uploadAsked() sees only what the import
		// asks for.
		if (!running.containsKey(AutoUploadService.class.getName())) {
			AutoUploadService.startFrom(app);
			deliver();
			shadowOf(app).clearStartedServices();
		}
		// Notifying the external images URI is how the service learns of new photos here.
		app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		// The service's thread takes the change, and imports a second later.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// Runs only the live looper of the thread named BriveLinUploadThread. idle() handles
			// the change, then idleFor advances that looper's clock so the delayed import runs
			// without a real wait.
			if (looper.getThread().getName().equals("BriveLinUploadThread") && looper.getThread().isAlive()) {
				shadowOf(looper).idle();
				shadowOf(looper).idleFor(Duration.ofSeconds(1));
			}
		}
		// Callers pass 1 or more, because an empty table gives "" and that still splits into one
		// element.
		assertEquals(count, column("_id", null).split(",").length);
	}

	/** Whether an upload was asked since the last call, to the service the manifest names. */
	private boolean uploadAsked() throws Exception {
		// Idles first, so that receivers queued by earlier broadcasts have run.
		shadowOf(Looper.getMainLooper()).idle();
		boolean asked = false;
		// Drains every started intent since the last drain. Resolving each one checks that the
		// manifest sends ACTION_UPLOAD to SyncStorageService, not only that the action was sent.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			asked |= SyncStorageService.ACTION_UPLOAD.equals(intent.getAction()) && SyncStorageService.class.getName()
					.equals(app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		}
		return asked;
	}

	private void network(int type, boolean roaming) {
		// Builds a connected network of the given type and makes it the active one. The
		// connectivity broadcast is then run on the main looper, so receivers react before this
		// method returns.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		info.setRoaming(roaming);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the system's part (see deliver) until the condition holds, then lets the sync threads end. */
	private void run(String what, final Callable<Boolean> until) throws Exception {
		// Checks the condition before each delivery, so intents are handed over one per round
		// until the condition holds. await idles the main looper between rounds.
		TestSupport.await(what, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				if (until.call())
					return true;
				deliver();
				return false;
			}
		});
		// Joining afterwards keeps the threads' last writes from landing during the next
		// assertions.
		awaitSyncThreads();
	}

	private void awaitSyncThreads() throws Exception {
		// Threads are matched by a class-name prefix, so any thread class nested in
		// SyncStorageService counts. Each join waits at most 15 seconds and returns at once for a
		// thread that has ended.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(SyncStorageService.class.getName()))
				t.join(15000);
	}

	/**
	 * Destroys the services that stopped themselves, then hands the next started service intent
	 * to the service the manifest resolves it to, creating the service when it is not running.
	 */
	@SuppressWarnings("unchecked")
	private void deliver() throws Exception {
		// Destroys self-stopped services first, so the next intent for them creates a fresh
		// instance.
		for (Iterator<ServiceController<? extends Service>> i = running.values().iterator(); i.hasNext();) {
			ServiceController<? extends Service> c = i.next();
			if (shadowOf(c.get()).isStoppedBySelf()) {
				c.destroy();
				i.remove();
			}
		}
		// Handles one intent per call; getNextStartedService removes it from the queue.
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent != null) {
			// The class name comes from resolving the intent in the manifest, and the class is
			// then loaded by that name.
			String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
			ServiceController<? extends Service> c = running.get(name);
			if (c == null)
				running.put(name, c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
			// The same controller receives every later intent for its service until that service
			// stops itself.
			c.withIntent(intent).startCommand(0, ++startId);
		}
	}

	private boolean stoppedItself(Class<?> service) {
		ServiceController<? extends Service> c = running.get(service.getName());
		// run() tests its condition before deliver(), which would destroy a stopped service and
		// make this false.
		return c != null && shadowOf(c.get()).isStoppedBySelf();
	}

	/**
	 * Rows always come back sorted by item_local_id, which gives column() its order.
	 */
	private Cursor rows(String columns, String selection) {
		return app.getContentResolver().query(BriveLinContract.Items.CONTENT_URI, new String[] { columns }, selection, null,
				"item_local_id");
	}

	/** The first column's values, comma separated, by local id. */
	private String column(String column, String selection) {
		Cursor c = rows(column, selection);
		StringBuilder s = new StringBuilder();
		// A null value prints as "null", and no rows give an empty string.
		while (c.moveToNext())
			s.append(s.length() > 0 ? "," : "").append(c.getString(0));
		c.close();
		return s.toString();
	}

	private byte[] raw(Skeleton user, long itemId) throws Exception {
		java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(server.getBaseUrl() + "users/"
				+ user.user.userId + "/images/" + itemId + "/raw").openConnection();
		connection.setRequestProperty("Authorization", "Bearer " + user.accessToken);
		// Any status other than 200 gives null instead of throwing.
		return connection.getResponseCode() == 200 ? connection.getInputStream().readAllBytes() : null;
	}
}
