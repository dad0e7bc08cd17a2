/*
 * Drives ActionActivity under Robolectric against a PhotoFixture, whose client can also upload and
 * download more photos. Each test builds the activity with start(), then works the screen through
 * clicks and menu items, idling the main looper after each step so that posted work runs. Waits
 * for images and server answers go through TestSupport.await. Results are checked in the views, in
 * the items and labels providers, and in the server's item list. The static helpers cell, bitmap,
 * text and check are also used by SyncUploadTest.
 */
package com.brivelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.ActionMode;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Item;
import com.brivelin.model.Revision;
import com.brivelin.model.User;
import com.brivelin.network.http.RequestParams;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.stubs.server.ApiServer;
import com.brivelin.ui.ActionActivity;
import com.brivelin.ui.AlbumsFragment;
import com.brivelin.ui.BoardFragment;
import com.brivelin.ui.SettingsFragment;
import com.brivelin.ui.SourcesFragment;
import com.brivelin.ui.StorageFragment;
import com.brivelin.ui.widgets.HeaderListView;
import com.brivelin.ui.widgets.PFGridView;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The main screen's side menu and the timeline with its edit mode, against the stand-in server
 * holding PhotoFixture's photos (March and April 2014, albums Holidays and Family).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimelineTest {

	/**
	 * Created fresh for each test and stopped in tearDown. Its itemIds and labelIds are the ids
	 * the tests select and expect.
	 */
	private PhotoFixture f;
	private ActionActivity main;

	@Before
	public void setUp() throws Exception {
		f = new PhotoFixture();
	}

	@After
	public void tearDown() {
		f.stop();
	}

	@Test
	public void sideMenuShowsTheUserAndOpensEachScreen() throws Exception {
		start();
		// The counts arrive after background requests, so the test waits until both texts are
		// filled.
		TestSupport.await("the menu's counts", new Callable<Boolean>() {
			public Boolean call() {
				View menu = main.getWindow().getDecorView();
				return text(menu, R.id.menu_progress_text).length() > 0 && text(menu, R.id.menu_item_timeline_photos).length() > 0;
			}
		});
		View menu = main.findViewById(R.id.menu_frame);
		assertEquals("Ada Lo", text(menu, R.id.menu_header_text));
		assertEquals("4 photos", text(menu, R.id.menu_item_timeline_photos));
		// four small files of 5 GB: the use is rounded up to 1%
		assertEquals("1% of 5.0 GB used", text(menu, R.id.menu_progress_text));

		// The menu starts hidden, and each press of home toggles it.
		assertEquals(View.GONE, menu.getVisibility());
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertEquals(View.VISIBLE, menu.getVisibility());
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertEquals(View.GONE, menu.getVisibility());

		// Rows and screens are paired by index. The timeline comes last, so the loop ends back on
		// BoardFragment. Each round opens the menu first, and choosing a row must close it again.
		int[] rows = { R.id.menu_item_albums, R.id.menu_item_sources, R.id.menu_item_storage, R.id.menu_item_settings,
				R.id.menu_item_timeline };
		Class<?>[] screens = { AlbumsFragment.class, SourcesFragment.class, StorageFragment.class, SettingsFragment.class,
				BoardFragment.class };
		for (int i = 0; i < rows.length; i++) {
			shadowOf(main).clickMenuItem(android.R.id.home);
			main.findViewById(rows[i]).performClick();
			ShadowLooper.idleMainLooper();
			assertTrue(screens[i].getSimpleName(), screens[i].isInstance(content()));
			assertEquals(View.GONE, menu.getVisibility());
		}
	}

	/** A Facebook user's picture heads the side menu; it is downloaded once and kept. */
	@Test
	public void sideMenuShowsTheFacebookPictureDownloadedOnce() throws Exception {
		final byte[] picture = PhotoFixture.jpeg(Color.MAGENTA);
		final AtomicInteger downloads = new AtomicInteger();
		// A local HTTP server on a free port answers every path with the same picture and counts
		// the requests. graph_base_url is then pointed at it.
		HttpServer graph = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		graph.createContext("/", exchange -> {
			downloads.incrementAndGet();
			exchange.sendResponseHeaders(200, picture.length);
			exchange.getResponseBody().write(picture);
			exchange.close();
		});
		graph.start();
		BriveLinCentral.putString("graph_base_url", "http://127.0.0.1:" + graph.getAddress().getPort() + "/");
		RequestParams params = new RequestParams();
		params.put("serviceName", "facebook");
		params.put("serviceUserId", "1001");
		// The user is registered through the fixture's services endpoint and stored as the app's
		// user.
		BriveLinCentral.getInstance().setUser(new Gson().fromJson(f.client().post(f.url("services"), params), User.class));
		try {
			start();
			final ImageView header = (ImageView) main.findViewById(R.id.menu_header_imageview);
			TestSupport.await("the picture", () -> bitmap(header) != null);
			// The picture can be read back from BriveLinCentral, and a count of 1 shows it was not
			// downloaded a second time.
			assertNotNull(BriveLinCentral.getProfileBitmapDefault(new ImageView(main)));
			assertEquals(1, downloads.get());
		} finally {
			// Stopped in finally, so that a failed wait does not leave the port open.
			graph.stop(0);
		}
	}

	@Test
	public void timelineShowsEachMonthWithItsCountAndThePhotosFromTheServer() throws Exception {
		// a first download: the timeline on screen fills as the photos come
		RuntimeEnvironment.getApplication().getContentResolver().delete(BriveLinContract.BASE_CONTENT_URI, null, null);
		// Together with the delete, this starts the timeline from nothing, so the download fills a
		// list that is already on screen.
		BriveLinCentral.putString("revision_v2", "[]");
		start();
		assertEquals(0, list().getAdapter().getCount());
		f.download();
		ShadowLooper.idleMainLooper();
		HeaderListView list = list();
		// Two month headers, newest first.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("April 2014", text(list.getChildAt(0), R.id.header_board_text));
		assertEquals("2 photos", text(list.getChildAt(0), R.id.header_board_photos));
		assertEquals("March 2014", text(list.getChildAt(1), R.id.header_board_text));
		assertEquals("2 photos", text(list.getChildAt(1), R.id.header_board_photos));

		// April's newest photo (the yellow one) comes first, fetched from the server
		final ImageView newest = (ImageView) grid(0).getChildAt(0).findViewById(R.id.item_board_cell_body_imageview);
		TestSupport.await("the photo", new Callable<Boolean>() {
			public Boolean call() {
				return bitmap(newest) != null;
			}
		});
		// The pixel must be near yellow: red and green above 200 and blue below 80, which leaves
		// room for JPEG loss.
		int pixel = bitmap(newest).getPixel(0, 0);
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) < 80);
	}

	@Test
	public void yearSpinnerJumpsToTheYear() throws Exception {
		// four months of 2012, so that the list is longer than the screen
		for (int i = 0; i < 4; i++)
			f.upload(String.valueOf(200 + i), PhotoFixture.jpeg(Color.rgb(0, 0, 20 * i)), new GregorianCalendar(2012, Calendar.JUNE + i, 1)
					.getTimeInMillis(), new long[0]);
		// One photo each for four months of 2012 (Calendar.JUNE + i), downloaded before the
		// activity starts.
		f.download();
		start();
		IcsSpinner spinner = (IcsSpinner) main.getSupportActionBar().getCustomView().findViewById(R.id.spinner);
		assertEquals(2, spinner.getAdapter().getCount());
		// The spinner's entry 1 is the year 2012.
		assertEquals("2012", ((TextView) spinner.getAdapter().getDropDownView(1, null, spinner)).getText().toString());
		assertEquals(0, list().getFirstVisiblePosition());

		spinner.setSelection(1);
		// idleFor lets the scroll posted by the selection run. Position 2 comes after the two 2014
		// months, and since months are listed newest first, it is September 2012.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2, list().getFirstVisiblePosition());
		assertEquals("September 2012", text(list().getChildAt(0), R.id.header_board_text));
	}

	@Test
	public void columnButtonsSetTheGridAndLeaveEditMode() throws Exception {
		start();
		// A column button also leaves edit mode, so edit mode is entered again before every press.
		edit();
		assertEquals(View.VISIBLE, main.findViewById(R.id.board_grid_bottom).getVisibility());
		main.findViewById(R.id.board_grid_1).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, main.findViewById(R.id.board_grid_bottom).getVisibility());
		// one column: the two April photos lie one under the other
		assertEquals(grid(0).getChildAt(0).getLeft(), grid(0).getChildAt(1).getLeft());
		assertTrue(grid(0).getChildAt(1).getTop() > grid(0).getChildAt(0).getBottom() - 1);

		edit();
		main.findViewById(R.id.board_grid_2).performClick();
		ShadowLooper.idleMainLooper();
		// With two columns, the second cell starts to the right of the first.
		assertTrue(grid(0).getChildAt(1).getLeft() > grid(0).getChildAt(0).getRight() - 1);
		// The width with two columns, kept to compare with three.
		int twoColumns = grid(0).getChildAt(0).getWidth();

		edit();
		main.findViewById(R.id.board_grid_3).performClick();
		ShadowLooper.idleMainLooper();
		// With three columns, both cells sit on one row, each narrower than with two.
		assertEquals(grid(0).getChildAt(0).getTop(), grid(0).getChildAt(1).getTop());
		assertTrue(grid(0).getChildAt(0).getWidth() < twoColumns);
	}

	@Test
	public void seeMoreShowsNineMoreOfTheMonth() throws Exception {
		// Eight more March photos make ten in March.
		for (int i = 0; i < 8; i++)
			f.upload(String.valueOf(300 + i), PhotoFixture.jpeg(Color.rgb(20 * i, 0, 0)), new GregorianCalendar(2014, Calendar.MARCH, 1 + i).getTimeInMillis(),
					new long[0]);
		f.download();
		start();
		View march = list().getChildAt(1);
		assertEquals("10 photos", text(march, R.id.header_board_photos));
		// Only nine cells show at first, along with the See more button. One press shows the tenth
		// and hides the button.
		assertEquals(9, grid(1).getAdapter().getCount());
		assertEquals(View.VISIBLE, march.findViewById(R.id.board_seemore_layout).getVisibility());
		assertEquals("See more of March", text(march, R.id.board_seemore));

		march.findViewById(R.id.board_seemore).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(10, grid(1).getAdapter().getCount());
		assertEquals(View.GONE, list().getChildAt(1).findViewById(R.id.board_seemore_layout).getVisibility());
		// April has two photos: no button
		assertEquals(View.GONE, list().getChildAt(0).findViewById(R.id.board_seemore_layout).getVisibility());
	}

	@Test
	public void selectedPhotosGoIntoAlbumsAndANewAlbumFromTheSearchBox() throws Exception {
		start();
		edit();
		// In edit mode, cells are found by item id (see cell).
		cell(f.itemIds[1]).performClick();
		cell(f.itemIds[2]).performClick();
		action(R.id.menu_board_add_album);

		View dialog = dialog("album");
		EditText search = (EditText) dialog.findViewById(R.id.albums_search_edittext);
		search.setText("Zoo");
		ShadowLooper.idleMainLooper();
		// Typing a name in the search box shows the add button, which creates that album.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.albums_button_add).getVisibility());
		dialog.findViewById(R.id.albums_button_add).performClick();
		final ListView albums = (ListView) dialog.findViewById(R.id.albums_listview);
		// Creating the album goes to the server, so the test waits until the list holds three
		// albums.
		TestSupport.await("the new album", new Callable<Boolean>() {
			public Boolean call() {
				return albums.getAdapter().getCount() == 3;
			}
		});
		// the new album comes first
		assertEquals("Zoo", text(albums.getAdapter().getView(0, null, albums), R.id.album_item_title));
		long zoo = albums.getAdapter().getItemId(0);
		// Ticks Zoo by position through the adapter's view for that row.
		check(albums, 0);
		// a tick stays with its album while the search box filters the list
		search.setText("Fam");
		ShadowLooper.idleMainLooper();
		assertEquals(1, albums.getAdapter().getCount());
		// Ticks the only row left. The expected sets show it is labelIds[1].
		check(albums, 0);
		dialog.findViewById(R.id.albums_button_save).performClick();
		// The dialog closes with the last answer, when both photos have their albums.
		DialogFragment album = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("album");
		// Runs one main-looper task at a time until the dialog is gone, sleeping when idle so that
		// background answers can arrive. The wait is bounded by 15 seconds.
		for (long end = System.currentTimeMillis() + 15000; album.getDialog() != null && System.currentTimeMillis() < end;)
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(5);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
		main.getSupportFragmentManager().executePendingTransactions();

		final long[] expected1 = { zoo, f.labelIds[1] };
		// Item 2 is also expected to keep labelIds[0], which it already had.
		final long[] expected2 = { f.labelIds[0], zoo, f.labelIds[1] };
		assertEquals(set(expected1), providerLabels(f.itemIds[1]));
		assertEquals(set(expected2), providerLabels(f.itemIds[2]));
		assertEquals(set(expected1), set(serverItem(f.itemIds[1]).labels));
		assertEquals(set(expected2), set(serverItem(f.itemIds[2]).labels));
		assertNull(main.getSupportFragmentManager().findFragmentByTag("album"));
	}

	@Test
	public void selectedPhotosAreSharedByEmail() throws Exception {
		start();
		edit();
		cell(f.itemIds[0]).performClick();
		cell(f.itemIds[3]).performClick();
		action(R.id.menu_board_share);
		// Item 0 of the share chooser leads to the email dialog.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();

		View dialog = dialog("email");
		((EditText) dialog.findViewById(R.id.shareemail_email_edittext)).setText("bob@example.com");
		// shareemail_button_reset is the button that sends here. The test then waits for the sent
		// dialog.
		dialog.findViewById(R.id.shareemail_button_reset).performClick();
		TestSupport.awaitDialog(main, R.string.share_email_sent);
		List<ApiServer.Mail> mails = f.server.getMails();
		assertEquals(1, mails.size());
		assertEquals("bob@example.com", mails.get(0).to);
		// One link per line, in the order the items were selected, each ending in the item id.
		String[] links = mails.get(0).body.split("\n");
		assertEquals(2, links.length);
		assertTrue(links[0].endsWith("/" + f.itemIds[0]));
		assertTrue(links[1].endsWith("/" + f.itemIds[3]));
	}

	@Test
	public void selectedPhotosAreDeleted() throws Exception {
		start();
		edit();
		cell(f.itemIds[0]).performClick();
		action(R.id.menu_board_delete);
		dialog("delete").findViewById(R.id.delete_button_delete).performClick();
		// The delete dialog goes away once the server has answered.
		TestSupport.await("the delete", new Callable<Boolean>() {
			public Boolean call() {
				return main.getSupportFragmentManager().findFragmentByTag("delete") == null;
			}
		});
		assertTrue(serverItem(f.itemIds[0]).deleted);
		// rowId -1 shows the row left the provider. The March header then counts one photo, and
		// edit mode has ended.
		assertEquals(-1, rowId(f.itemIds[0]));
		assertEquals("1 photo", text(list().getChildAt(1), R.id.header_board_photos));
		assertNull(cell(f.itemIds[0]));
		assertEquals(View.GONE, main.findViewById(R.id.board_grid_bottom).getVisibility());
	}

	@Test
	public void withNothingSelectedEachActionSaysSo() throws Exception {
		start();
		edit();
		String[] tags = { "album", "email", "delete" };
		int[] actions = { R.id.menu_board_add_album, R.id.menu_board_share, R.id.menu_board_delete };
		// With nothing selected, each action shows the no-items dialog instead of its own. That
		// dialog is dismissed before the next action.
		for (int i = 0; i < actions.length; i++) {
			action(actions[i]);
			assertEquals(main.getString(R.string.no_items_selected), TestSupport.dialogBody());
			assertNull(main.getSupportFragmentManager().findFragmentByTag(tags[i]));
			ShadowDialog.getLatestDialog().dismiss();
		}
	}

	// the screen

	private void start() {
		// The idle runs what creating, starting and resuming the activity posted.
		main = Robolectric.buildActivity(ActionActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
	}

	private Fragment content() {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private HeaderListView list() {
		return (HeaderListView) main.findViewById(R.id.board_listview);
	}

	private PFGridView grid(int row) {
		// row is the list child on screen, not the month's index in the data.
		return (PFGridView) list().getChildAt(row).findViewById(R.id.board_cellview);
	}

	private ImageView cell(long id) {
		return cell(list(), id);
	}

	/** The photo whose tag is the id: the item id in edit mode, else the provider's row id. */
	static ImageView cell(HeaderListView list, long id) {
		for (int row = 0; row < list.getChildCount(); row++) {
			ViewGroup grid = (ViewGroup) list.getChildAt(row).findViewById(R.id.board_cellview);
			for (int i = 0; i < grid.getChildCount(); i++) {
				ImageView photo = (ImageView) grid.getChildAt(i).findViewById(R.id.item_board_cell_body_imageview);
				// Long.valueOf boxes the id so equals compares it with the tag's Long. A tag of
				// any other type never matches.
				if (Long.valueOf(id).equals(photo.getTag(R.id.key_map_tag_image_id)))
					return photo;
			}
		}
		// Null when no cell on screen carries that id, as after a delete.
		return null;
	}

	private void edit() {
		shadowOf(main).clickMenuItem(R.id.menu_board_edit);
		ShadowLooper.idleMainLooper();
	}

	/** Taps the edit mode's action. */
	private void action(int id) throws Exception {
		// Reads the private mActionMode by reflection and performs the menu action on it directly.
		Field mode = BoardFragment.class.getDeclaredField("mActionMode");
		mode.setAccessible(true);
		((ActionMode) mode.get(content())).getMenu().performIdentifierAction(id, 0);
		ShadowLooper.idleMainLooper();
	}

	private View dialog(String tag) {
		ShadowLooper.idleMainLooper();
		// Idles first, so the transaction that shows the dialog is done. The assertion fails with
		// the tag when the dialog is missing.
		Fragment dialog = main.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, dialog);
		return dialog.getView();
	}

	static void check(ListView list, int row) {
		// Clicks the checkbox in a fresh view that the adapter makes for the row, not one taken
		// from the list.
		list.getAdapter().getView(row, null, list).findViewById(R.id.album_item_checkbox).performClick();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static Bitmap bitmap(ImageView view) {
		Drawable drawable = view.getDrawable();
		// For a TransitionDrawable, layer 1 is the one read as the photo.
		if (drawable instanceof TransitionDrawable)
			drawable = ((TransitionDrawable) drawable).getDrawable(1);
		// Null while no bitmap is set, which the waits poll for.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	// the provider and the server

	static long rowId(long itemId) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(BriveLinContract.Items.CONTENT_URI,
				new String[] { "_id" }, "item_id=?", new String[] { String.valueOf(itemId) }, null);
		try {
			// Returns -1 when no row has the item id.
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	static TreeSet<Long> providerLabels(long itemId) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(BriveLinContract.Labels.CONTENT_URI,
				new String[] { "label_id" }, "label_item_id=?", new String[] { String.valueOf(itemId) }, null);
		TreeSet<Long> labels = new TreeSet<Long>();
		while (c.moveToNext())
			labels.add(c.getLong(0));
		c.close();
		return labels;
	}

	static TreeSet<Long> set(long[] ids) {
		TreeSet<Long> set = new TreeSet<Long>();
		for (long id : ids)
			set.add(id);
		return set;
	}

	static Item serverItem(PhotoFixture f, long itemId) {
		// Fetches the whole image list on each call and scans it, returning null when the id is
		// absent.
		for (Item item : new Gson().fromJson(f.client().get(f.url("images")), Revision.class).items)
			if (item.itemId == itemId)
				return item;
		return null;
	}

	private Item serverItem(long itemId) {
		return serverItem(f, itemId);
	}
}
