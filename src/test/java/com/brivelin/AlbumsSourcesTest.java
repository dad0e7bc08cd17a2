/*
 * Drives the albums and sources grids of the main activity against a stub server seeded by
 * PhotoFixture, which setUp builds and tearDown stops. A test may first add server data (an album,
 * or a second device's photo) and run the fixture's download again so the provider holds it. It
 * then opens a screen from the side menu with open and reads tiles through the grid adapter.
 * Asynchronous work is settled by idling the main looper or by TestSupport.await polls. The
 * Facebook session's static user is cleared after each test so sign-in state cannot leak into the
 * next one.
 */
package com.brivelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.android.internal.view.menu.MenuView;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Label;
import com.brivelin.model.Skeleton;
import com.brivelin.network.http.RequestParams;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.ui.ActionActivity;
import com.brivelin.ui.AlbumsBoardActivity;
import com.brivelin.ui.BoardFragment;
import com.brivelin.ui.SourcesBoardActivity;
import com.brivelin.utils.TimeAgo;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The albums and sources screens, opened from the side menu of the main screen, over the photos
 * of PhotoFixture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumsSourcesTest {

	/**
	 * Built fresh for each test; holds the stub server, the signed-in user and the ids that the
	 * assertions compare against.
	 */
	private PhotoFixture photos;
	/**
	 * Set by open; the helpers and assertions reach views and the content resolver through it.
	 */
	private ActionActivity main;

	@Before
	public void setUp() throws Exception {
		photos = new PhotoFixture();
	}

	@After
	public void tearDown() {
		// Session state is static, so without these resets a user signed in by the Facebook test
		// would still be there for the next test.
		Session.setSignedInUser(null);
		Session.setActiveSession(null);
		photos.stop();
	}

	private void open(int menuRow) {
		// setup() runs the activity through create and resume, so the side menu's rows exist
		// before the click.
		main = Robolectric.buildActivity(ActionActivity.class).setup().get();
		main.findViewById(menuRow).performClick();
		// Runs the work the click posted, such as the fragment switch, so the grid can be looked
		// up right after.
		ShadowLooper.idleMainLooper();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Each tile of the grid as "title count". */
	private static List<String> tiles(GridView grid) {
		List<String> tiles = new ArrayList<String>();
		ListAdapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Passing no view to reuse makes the adapter inflate a new tile, so every row is read
			// whether or not the grid has laid it out.
			View tile = adapter.getView(i, null, grid);
			// The Facebook tile has an empty count, which is why its entry reads "Facebook " with
			// a trailing space.
			tiles.add(text(tile, R.id.square_item_title) + " " + text(tile, R.id.square_item_count));
		}
		return tiles;
	}

	private void addAlbum(String name, long itemId) throws Exception {
		RequestParams params = new RequestParams();
		params.put("label", name);
		// The server answers the new label as JSON; its id is what the second post links the photo
		// to.
		long id = new Gson().fromJson(photos.client().post(photos.url("labels"), params), Label.class).id;
		params = new RequestParams();
		params.put("labels", String.valueOf(id));
		// Nothing here refreshes the provider, so callers run photos.download() afterwards for the
		// app to see the album.
		photos.client().post(photos.url("images/" + itemId + "/labels"), params);
	}

	/** The colour in the middle of the tile's cover, once the cover has come from the server. */
	private static int coverColor(final View tile) throws Exception {
		final ImageView image = (ImageView) tile.findViewById(R.id.square_item_imageview);
		// The cover loads asynchronously; until it arrives the view holds a drawable of neither
		// type.
		TestSupport.await("a cover", new Callable<Boolean>() {
			public Boolean call() {
				return image.getDrawable() instanceof TransitionDrawable || image.getDrawable() instanceof BitmapDrawable;
			}
		});
		Drawable drawable = image.getDrawable();
		if (drawable instanceof TransitionDrawable)
			drawable = ((TransitionDrawable) drawable).getDrawable(1);
		Bitmap cover = ((BitmapDrawable) drawable).getBitmap();
		return cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2);
	}

	/** The two colours match but for JPEG's small shifts. */
	private static void assertColor(int expected, int actual) {
		// The mask keeps alpha and the top four bits of each channel, so shifts within a block of
		// 16 pass: 0xFFFE0102 and Color.RED (0xFFFF0000) both become 0xFFF00000. Comparing hex
		// strings makes a failure print readable colours.
		assertEquals(Integer.toHexString(expected & 0xFFF0F0F0), Integer.toHexString(actual & 0xFFF0F0F0));
	}

	private static IcsSpinner actionBarSpinner(SherlockFragmentActivity activity) {
		// The sort or source chooser lives in the action bar's custom view, not in the activity
		// layout.
		return (IcsSpinner) activity.getSupportActionBar().getCustomView().findViewById(R.id.spinner);
	}

	@Test
	public void albumsShowTilesSortFilterAndOpenTheirBoard() throws Exception {
		// Photo 1 (March 11, green) gets its own album, so three tiles show: Family (photo 3,
		// April 13), Holidays (photos 0 and 2, newest April 12) and Beach.
		addAlbum("Beach", photos.itemIds[1]);
		photos.download();
		open(R.id.menu_item_albums);
		GridView grid = (GridView) main.findViewById(R.id.albums_gridview);

		// newest photo first, each with its album's newest photo as the cover and time
		assertEquals(Arrays.asList("Family 1", "Holidays 2", "Beach 1"), tiles(grid));
		// The Holidays subtitle is the age of photo 2, its newer photo, not of photo 0.
		assertEquals(TimeAgo.time(photos.created[2], main, false), text(grid.getChildAt(1), R.id.square_item_subtitle));
		// Yellow is photo 3 in Family and blue is photo 2 in Holidays, following the fixture's
		// colour order red, green, blue, yellow.
		assertColor(Color.YELLOW, coverColor(grid.getChildAt(0)));
		assertColor(Color.BLUE, coverColor(grid.getChildAt(1)));

		IcsSpinner sort = actionBarSpinner(main);
		// The second sort entry orders the tiles by name; choosing entry 0 again must restore the
		// newest-first order.
		sort.setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("Beach 1", "Family 1", "Holidays 2"), tiles(grid));
		sort.setSelection(0);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("Family 1", "Holidays 2", "Beach 1"), tiles(grid));

		EditText search = (EditText) main.findViewById(R.id.albums_search_edittext);
		// The filter applies without idling and matches case-insensitively inside the name: "OLI"
		// finds only Holidays.
		search.setText("OLI");
		assertEquals(Arrays.asList("Holidays 2"), tiles(grid));
		search.setText("");
		// Clearing the text brings all three albums back.
		assertEquals(3, grid.getAdapter().getCount());

		ShadowLooper.idleMainLooper();
		// Position 1 in the default order is Holidays; the click only records an intent, which is
		// then used to build the board by hand.
		grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
		Intent board = shadowOf(main).getNextStartedActivity();
		assertEquals(AlbumsBoardActivity.class.getName(), board.getComponent().getClassName());
		AlbumsBoardActivity album = Robolectric.buildActivity(AlbumsBoardActivity.class, board).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("Holidays", text(album.getSupportActionBar().getCustomView(), R.id.action_title_text));
		String one = main.getString(R.string.board_photo, 1);
		// Holidays holds one photo in each month, photo 2 in April and photo 0 in March, newest
		// month first.
		assertEquals(Arrays.asList("April 2014: " + one, "March 2014: " + one), months((ListView) album.findViewById(R.id.board_listview)));
	}

	/** Clicks the item of the shown action mode or action bar. */
	private static boolean clickAction(View view, int id) {
		// Depth-first search from the given view; the first menu item view with the id is clicked
		// and the search stops there.
		if (view instanceof MenuView.ItemView && ((MenuView.ItemView) view).getItemData().getItemId() == id)
			return view.performClick();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (clickAction(((ViewGroup) view).getChildAt(i), id))
					return true;
		// False means no item with that id is on screen, which the tests turn into a failed
		// assertion.
		return false;
	}

	@Test
	public void editModeDeletesTheSelectedAlbums() throws Exception {
		open(R.id.menu_item_albums);
		final GridView grid = (GridView) main.findViewById(R.id.albums_gridview);
		// Edit mode replaces the action bar with an action mode, whose items clickAction finds.
		shadowOf(main).clickMenuItem(R.id.menu_board_edit);
		ShadowLooper.idleMainLooper();

		// nothing selected yet
		assertTrue(clickAction(main.getWindow().getDecorView(), R.id.menu_album_delete));
		// Deleting with no tile picked must only show the warning dialog.
		TestSupport.awaitDialog(main, R.string.no_items_selected);

		// Holidays is picked and dropped again; Family stays picked
		for (int position : new int[] { 1, 0, 1 })
			grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
		// With no extra album, position 0 is Family and position 1 is Holidays, so the delete
		// targets Family alone.
		assertTrue(clickAction(main.getWindow().getDecorView(), R.id.menu_album_delete));
		ShadowLooper.idleMainLooper();
		// The confirmation is a fragment tagged "delete_album"; its view exists once the idle
		// above has committed it.
		View dialog = main.getSupportFragmentManager().findFragmentByTag("delete_album").getView();
		dialog.findViewById(R.id.delete_button_delete).performClick();
		// The delete goes to the server first, so the grid shrinks only after the answer; this is
		// polled rather than idled.
		TestSupport.await("the album gone", new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter().getCount() == 1;
			}
		});
		assertEquals(Arrays.asList("Holidays 2"), tiles(grid));
		// The remaining tile shows no selection tick once the delete is done.
		assertEquals(View.INVISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_album_check).getVisibility());

		// url("") is the user's root, which the server answers with the whole skeleton, including
		// its labels.
		List<Label> onServer = new Gson().fromJson(photos.client().get(photos.url("")), Skeleton.class).user.labels;
		assertEquals(1, onServer.size());
		assertEquals("Holidays", onServer.get(0).label);
		// Family's only photo link is gone from the provider, while Holidays keeps photos 0 and 2.
		assertEquals(0, itemsIn(photos.labelIds[1]));
		assertEquals(2, itemsIn(photos.labelIds[0]));
	}

	/** Sends a photo taken in May 2014 from a second device of the user; returns the device (source) id. */
	private long addTabletPhoto() throws Exception {
		RequestParams params = new RequestParams();
		// Signing in again with the same user's credentials but a new client id registers a second
		// device for that user.
		params.put("email", "ada@example.com");
		params.put("password", "secret");
		params.put("clientId", "tablet-1");
		params.put("deviceName", "tablet");
		Skeleton tablet = new Gson().fromJson(TestSupport.client(null).post(photos.server.getBaseUrl() + "auth", params), Skeleton.class);
		// the fixture's upload, sent with the tablet's token
		String token = photos.skeleton.accessToken;
		// client() reads skeleton.accessToken on every call, so swapping it makes the fixture's
		// upload come from the tablet; restoring it keeps later calls on the phone's device.
		photos.skeleton.accessToken = tablet.accessToken;
		photos.upload("900", PhotoFixture.jpeg(Color.WHITE), new GregorianCalendar(2014, Calendar.MAY, 1).getTimeInMillis(), new long[0]);
		photos.skeleton.accessToken = token;
		// The tablet is the user's second device; index 0 is the fixture's own source.
		return tablet.user.devices.get(1).deviceId;
	}

	/** The month sections of the board a list view shows. */
	private static List<String> months(ListView list) {
		ListAdapter months = list.getAdapter();
		List<String> sections = new ArrayList<String>();
		for (int i = 0; i < months.getCount(); i++) {
			// Each adapter row is a month header; its photo count text comes from the board_photo
			// or board_photos strings.
			View month = months.getView(i, null, null);
			sections.add(text(month, R.id.header_board_text) + ": " + text(month, R.id.header_board_photos));
		}
		return sections;
	}

	/** The month sections of the pager's current page. */
	private static List<String> shownBoard(ViewPager pager) {
		// Asks the pager's adapter for the fragment at the current page and reads that board's
		// list.
		BoardFragment board = (BoardFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		return months((ListView) board.getView().findViewById(R.id.board_listview));
	}

	@Test
	public void sourcesShowTilesAndOpenTheirBoards() throws Exception {
		// Must run before download so the provider also learns about the tablet and its May photo.
		long tablet = addTabletPhoto();
		photos.download();
		open(R.id.menu_item_sources);
		GridView grid = (GridView) main.findViewById(R.id.sources_gridview);
		// the Facebook sign-in first, then each source that has photos
		assertEquals(Arrays.asList("Facebook ", "Android 4", "Tablet 1"), tiles(grid));
		// Before sign-in, the Facebook tile asks for a tap instead of showing a time.
		assertEquals(main.getString(R.string.tap_for_login), text(grid.getChildAt(0), R.id.square_item_subtitle));
		// The phone's newest photo is photo 3 (April 13), which is also its yellow cover; the
		// tablet's white photo is newer but belongs to the other source.
		assertEquals(TimeAgo.time(photos.created[3], main, false), text(grid.getChildAt(1), R.id.square_item_subtitle));
		assertColor(Color.YELLOW, coverColor(grid.getChildAt(1)));

		// Position 2 is the tablet; the intent carries its device id as the external id.
		grid.performItemClick(grid.getChildAt(2), 2, grid.getAdapter().getItemId(2));
		Intent board = shadowOf(main).getNextStartedActivity();
		assertEquals(SourcesBoardActivity.class.getName(), board.getComponent().getClassName());
		assertEquals(tablet, board.getLongExtra("extra_external_id", -1));
		// The main screen's action bar chooser opens a board as well; entry 1 starts one for the
		// fixture's phone source.
		actionBarSpinner(main).setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals(photos.sourceId, shadowOf(main).getNextStartedActivity().getLongExtra("extra_external_id", -1));

		SourcesBoardActivity sources = Robolectric.buildActivity(SourcesBoardActivity.class, board).setup().get();
		ShadowLooper.idleMainLooper();
		ViewPager pager = (ViewPager) sources.findViewById(R.id.pager);
		IcsSpinner spinner = actionBarSpinner(sources);
		// The board opens on the source named by the intent.
		assertEquals("Tablet", spinner.getSelectedItem());
		assertEquals(Arrays.asList("May 2014: " + main.getString(R.string.board_photo, 1)), shownBoard(pager));
		spinner.setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals("Android", spinner.getSelectedItem());
		String two = main.getString(R.string.board_photos, 2);
		// The phone source holds all four fixture photos, two per month.
		assertEquals(Arrays.asList("April 2014: " + two, "March 2014: " + two), shownBoard(pager));
		spinner.setSelection(0);
		ShadowLooper.idleMainLooper();
		// Choosing entry 0 closes the board.
		assertTrue(sources.isFinishing());
	}

	@Test
	public void facebookTileSignsInAndLinksFacebook() throws Exception {
		open(R.id.menu_item_sources);
		final GridView grid = (GridView) main.findViewById(R.id.sources_gridview);

		// no one signs in: a cancel keeps the tile
		grid.performItemClick(grid.getChildAt(0), 0, -1);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("Facebook ", "Android 4"), tiles(grid));

		Map<String, Object> user = new HashMap<String, Object>();
		user.put("id", "1001");
		user.put("name", "Ada Lo");
		user.put("username", "ada.lo");
		// The session hands this user to the next sign-in.
		Session.setSignedInUser(new GraphUser(user));
		grid.performItemClick(grid.getChildAt(0), 0, -1);
		// Linking calls the server, so the wait polls until the Facebook tile is gone.
		TestSupport.await("facebook linked", new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter().getCount() == 1;
			}
		});
		// linked, Facebook is a source without photos
		assertEquals(Arrays.asList("Android 4"), tiles(grid));
		Skeleton onServer = new Gson().fromJson(photos.client().get(photos.url("")), Skeleton.class);
		// The server's service link carries the Facebook user id, and the app's central data now
		// lists facebook as its second source.
		assertEquals("1001", onServer.user.services.get(0).serviceUserId);
		assertEquals("facebook", BriveLinCentral.getInstance().getData().sources.get(1).name);
	}

	private int itemsIn(long labelId) {
		// Counts the provider rows under the label's URI, that is, the photos linked to it;
		// closing in finally releases the cursor even if the count fails.
		Cursor c = main.getContentResolver().query(BriveLinContract.Labels.buildLabelUri(String.valueOf(labelId)), null, null, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
}
