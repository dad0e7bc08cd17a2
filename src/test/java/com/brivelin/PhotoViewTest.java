/*
 * Tests the full-screen photo pager started from a timeline cell. setUp adds a fifth, newest photo
 * to the fixture, with a caption, both albums and a camera make and model in its EXIF, and then
 * syncs. open taps that photo's cell in the main activity, pauses the main activity and builds the
 * viewer from the intent it started. Assertions read the viewer's views, its dialog fragments by
 * tag, the provider and the stub server through helpers shared with TimelineTest. Two tests hold
 * the server object's lock so that its answer arrives only after the dialog is dismissed or the
 * viewer is recreated.
 */
package com.brivelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.ExifInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.brivelin.model.Label;
import com.brivelin.model.Source;
import com.brivelin.model.Upload;
import com.brivelin.ui.ActionActivity;
import com.brivelin.ui.PhotoViewActivity;
import com.brivelin.ui.widgets.HeaderListView;
import com.brivelin.utils.SelectionTemp;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The photo viewer opened from the timeline, on PhotoFixture's photos and a newest one (May 2014)
 * with a caption, both albums, and a camera in its EXIF.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewTest {

	private PhotoFixture f;
	/**
	 * Server item id of the May photo; being newest, it is the timeline's first photo.
	 */
	private long newest;
	private PhotoViewActivity viewer;
	/**
	 * Kept so a test can recreate the viewer; the viewer field still points at the first instance
	 * afterwards.
	 */
	private ActivityController<PhotoViewActivity> viewerController;
	/**
	 * Kept as a controller so the last test can resume the timeline after the viewer closes.
	 */
	private ActivityController<ActionActivity> main;

	@Before
	public void setUp() throws Exception {
		f = new PhotoFixture();
		// Labelled with both fixture albums and dated May 5 at noon, after all the fixture photos.
		newest = upload("Zoo day", camera(PhotoFixture.jpeg(Color.CYAN), "Acme", "Snap 7"),
				new GregorianCalendar(2014, Calendar.MAY, 5, 12, 0).getTimeInMillis(), f.labelIds);
		// Syncs again so the provider and timeline contain the new photo.
		f.download();
	}

	@After
	public void tearDown() {
		f.stop();
	}

	/** A photo tapped in the timeline opens the viewer on it, among the timeline's photos. */
	@Test
	public void pagesThroughTheTimelinesPhotosWithCaptionAndDate() throws Exception {
		open(newest);
		final ViewPager pager = (ViewPager) viewer.findViewById(R.id.photoview_pager);
		// Four fixture photos plus the May one; page 0 is the newest.
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		assertEquals("Zoo day", TimelineTest.text(viewer.getWindow().getDecorView(), R.id.photoview_photo_caption));
		assertEquals("May 05 2014 12:00 PM", TimelineTest.text(viewer.getWindow().getDecorView(), R.id.photoview_photo_date_name));
		// The viewer keeps the shown photo's id as the shared selection.
		assertEquals(Arrays.asList(newest), SelectionTemp.getSelection());
		// Waits until every page the pager has created shows a decoded bitmap and at least one
		// page exists.
		TestSupport.await("the photos", new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < pager.getChildCount(); i++)
					if (TimelineTest.bitmap((ImageView) pager.getChildAt(i).findViewById(R.id.imageView)) == null)
						return false;
				return pager.getChildCount() > 0;
			}
		});

		pager.setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		// Page 1 is the next-newest photo, photo 3 of April 13, which has no caption.
		assertEquals("", TimelineTest.text(viewer.getWindow().getDecorView(), R.id.photoview_photo_caption));
		assertEquals("April 13 2014 12:00 PM", TimelineTest.text(viewer.getWindow().getDecorView(), R.id.photoview_photo_date_name));
		assertEquals(Arrays.asList(f.itemIds[3]), SelectionTemp.getSelection());
	}

	@Test
	public void infoShowsTheDetailsAlbumsSourcesAndCamera() throws Exception {
		open(newest);
		// The comment action opens the dialog tagged "info".
		viewer.findViewById(R.id.photoview_action_comment).performClick();
		final View info = dialog("info");
		assertEquals("Zoo day", TimelineTest.text(info, R.id.info_caption));
		assertEquals("May 05 2014 12:00 PM", TimelineTest.text(info, R.id.info_date));
		// The dimensions come from the width and height of 8 sent in the upload metadata.
		assertEquals("8 × 8 pixels", TimelineTest.text(info, R.id.info_dimensions));
		ListView albums = (ListView) info.findViewById(R.id.info_album_listview);
		assertEquals(2, albums.getAdapter().getCount());
		assertEquals("Holidays", ((Label) albums.getAdapter().getItem(0)).label);
		// Albums appear in the order of the fixture's labelIds.
		assertEquals("Family", ((Label) albums.getAdapter().getItem(1)).label);
		ListView sources = (ListView) info.findViewById(R.id.info_sources_listview);
		assertEquals(1, sources.getAdapter().getCount());
		assertEquals(f.sourceId, ((Source) sources.getAdapter().getItem(0)).id);
		// The camera is fetched separately, so its text is polled; it reads model, two spaces,
		// then make.
		TestSupport.await("the camera", new Callable<Boolean>() {
			public Boolean call() {
				return "Snap 7  Acme".equals(TimelineTest.text(info, R.id.info_model));
			}
		});
		assertEquals(View.VISIBLE, info.findViewById(R.id.info_model).getVisibility());
	}

	/** The camera that comes after the info was closed is dropped. */
	@Test
	public void infoClosedBeforeTheCameraCame() throws Exception {
		open(newest);
		// the server answers once the dialog is gone
		synchronized (f.server) {
			viewer.findViewById(R.id.photoview_action_comment).performClick();
			dialog("info");
			((DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("info")).dismiss();
			// Idling inside the block lets the dismissal run while the server's answer is still
			// held back.
			ShadowLooper.idleMainLooper();
		}
		// The answer goes out once the lock is released; this waits until the outstanding answers
		// have been handled.
		TestSupport.awaitAnswers();
		// The late camera answer must not bring the dialog back.
		assertNull(viewer.getSupportFragmentManager().findFragmentByTag("info"));
	}

	/** A delete answered after the viewer was turned closes the new viewer. */
	@Test
	public void deleteAnsweredAfterTheViewerTurned() throws Exception {
		open(f.itemIds[0]);
		viewer.findViewById(R.id.photoview_action_remove).performClick();
		synchronized (f.server) {
			dialog("delete").findViewById(R.id.delete_button_delete).performClick();
			// Recreating inside the lock means the delete's answer reaches a new viewer instance.
			viewerController.recreate();
		}
		TestSupport.await("the turned viewer to close", new Callable<Boolean>() {
			public Boolean call() {
				// viewerController.get() is the recreated instance, not the one in the viewer
				// field.
				return viewerController.get().isFinishing();
			}
		});
		assertTrue(TimelineTest.serverItem(f, f.itemIds[0]).deleted);
	}

	@Test
	public void theShownPhotoIsAddedToAnAlbumSharedAndDeleted() throws Exception {
		open(f.itemIds[0]);
		// its album is ticked already
		viewer.findViewById(R.id.photoview_action_add).performClick();
		View album = dialog("album");
		assertEquals("Add this photo to an album", TimelineTest.text(album, R.id.addalbum_header_title_textview));
		final ListView albums = (ListView) album.findViewById(R.id.albums_listview);
		// Photo 0 is in Holidays, so row 0 starts ticked; ticking row 1 adds Family.
		assertTrue(((CheckBox) albums.getAdapter().getView(0, null, albums).findViewById(R.id.album_item_checkbox)).isChecked());
		TimelineTest.check(albums, 1);
		album.findViewById(R.id.albums_button_save).performClick();
		TestSupport.await("the albums", new Callable<Boolean>() {
			public Boolean call() {
				// Saving updates the provider asynchronously; both labels must end up linked,
				// locally and on the server.
				return TimelineTest.providerLabels(f.itemIds[0]).equals(TimelineTest.set(f.labelIds));
			}
		});
		assertEquals(TimelineTest.set(f.labelIds), TimelineTest.set(TimelineTest.serverItem(f, f.itemIds[0]).labels));

		viewer.findViewById(R.id.photoview_action_share).performClick();
		// The first entry of the share chooser opens the email dialog.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		View share = dialog("email");
		((EditText) share.findViewById(R.id.shareemail_email_edittext)).setText("bob@example.com");
		share.findViewById(R.id.shareemail_button_reset).performClick();
		TestSupport.awaitDialog(viewer, R.string.share_email_sent);
		assertEquals("bob@example.com", f.server.getMails().get(0).to);
		// The mail body ends with the shared item's id.
		assertTrue(f.server.getMails().get(0).body.endsWith("/" + f.itemIds[0]));

		viewer.findViewById(R.id.photoview_action_remove).performClick();
		dialog("delete").findViewById(R.id.delete_button_delete).performClick();
		TestSupport.await("the viewer to close", new Callable<Boolean>() {
			public Boolean call() {
				return viewer.isFinishing();
			}
		});
		assertTrue(TimelineTest.serverItem(f, f.itemIds[0]).deleted);
		// -1 means the provider row is gone.
		assertEquals(-1, TimelineTest.rowId(f.itemIds[0]));
		// back on the timeline, March counts one photo
		main.resume();
		ShadowLooper.idleMainLooper();
		HeaderListView list = (HeaderListView) main.get().findViewById(R.id.board_listview);
		assertEquals("March 2014", TimelineTest.text(list.getChildAt(2), R.id.header_board_text));
		// March held photos 0 and 1, so deleting photo 0 leaves one.
		assertEquals("1 photo", TimelineTest.text(list.getChildAt(2), R.id.header_board_photos));
	}

	/** Opens the viewer as a tap on the photo in the timeline does. */
	private void open(long itemId) throws Exception {
		main = Robolectric.buildActivity(ActionActivity.class).setup();
		ShadowLooper.idleMainLooper();
		// Cells are found by the provider row id, not by the server item id.
		TimelineTest.cell((HeaderListView) main.get().findViewById(R.id.board_listview), TimelineTest.rowId(itemId)).performClick();
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		// the viewer covers the timeline
		main.pause();
		viewerController = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup();
		viewer = viewerController.get();
		// The pager's adapter is set only after the viewer has loaded its photos, so its presence
		// marks the viewer as ready.
		TestSupport.await("the pages", new Callable<Boolean>() {
			public Boolean call() {
				return ((ViewPager) viewer.findViewById(R.id.photoview_pager)).getAdapter() != null;
			}
		});
	}

	private View dialog(String tag) {
		// Commits pending fragment transactions before the lookup; a missing dialog fails with its
		// tag as the message.
		ShadowLooper.idleMainLooper();
		Fragment dialog = viewer.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, dialog);
		return dialog.getView();
	}

	/** Sends a photo's metadata with a caption, then the photo as PhotoFixture does. */
	private long upload(String caption, byte[] file, long created, long[] labels) throws Exception {
		Upload upload = new Upload();
		// Local id "500" is also passed to f.upload below, which posts metadata again, this time
		// with the labels, and then sends the file.
		upload.sourceItemId = "500";
		upload.item = new com.brivelin.model.Item();
		// The caption travels only in this first metadata post.
		upload.item.caption = caption;
		upload.item.width = 8;
		upload.item.height = 8;
		upload.item.created = created;
		upload.item.fingerprint = new com.brivelin.model.Fingerprint();
		upload.item.fingerprint.value = DigestUtils.md5Hex(file);
		String meta = "{\"uploads\":[" + new Gson().toJson(upload) + "]}";
		f.client().request("POST", f.url("images"), meta.getBytes("UTF-8"), "application/json", null);
		// Returns the id from f.upload, which the tests use as the May photo.
		return f.upload("500", file, created, labels);
	}

	/** The JPEG with the camera's make and model in its EXIF. */
	private static byte[] camera(byte[] jpeg, String make, String model) throws Exception {
		// ExifInterface is given a file path here, so the JPEG goes through a temporary file.
		File file = File.createTempFile("photo", ".jpg");
		Files.write(file.toPath(), jpeg);
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_MAKE, make);
		exif.setAttribute(ExifInterface.TAG_MODEL, model);
		// Rewrites the file with the make and model tags; reading it back yields the tagged bytes.
		exif.saveAttributes();
		byte[] bytes = Files.readAllBytes(file.toPath());
		file.delete();
		return bytes;
	}
}
