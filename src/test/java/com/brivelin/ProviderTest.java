/*
 * Checks BriveLinProvider through the application's ContentResolver. Each test starts from a
 * PhotoFixture whose four items of the signed-in user are already in the provider. setUp then adds
 * item 999, owned by a different user id, in the MARCH_2014 month, carrying the fixture's first
 * label and its source. The tests assert that item lists, month counts, label and source boards
 * and per-item lists show only the signed-in user's rows, that a failing batch rolls back whole,
 * and that deleting the base URI empties every table. Every read goes through rows().
 */
package com.brivelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Skeleton;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.provider.BriveLinContract.Items;
import com.brivelin.provider.BriveLinContract.Labels;
import com.brivelin.provider.BriveLinContract.Sources;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * BriveLinProvider through the content resolver, over the photos the sync service downloaded and
 * one item of another user in the same month and album.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

	/**
	 * Expected month rows for all four fixture items, each as count:yearmonth: two in APRIL_2014
	 * first, then two in MARCH_2014, because rows() sorts by item_created descending.
	 */
	private static final String MONTHS = "2:" + PhotoFixture.APRIL_2014 + ",2:" + PhotoFixture.MARCH_2014;

	/**
	 * Created fresh for each test and stopped in tearDown; its ids, user id and creation times
	 * feed every expectation.
	 */
	private PhotoFixture f;
	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		f = new PhotoFixture();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The foreign item reuses the creation time and month of the fixture's first item, so only
		// the owner check keeps it out of the same lists and months.
		ContentValues item = new ContentValues();
		item.put("item_id", 999);
		item.put("item_user_id", f.userId + 1000);
		item.put("item_type", "image");
		item.put("item_content_type", "image/jpeg");
		item.put("item_created", f.created[0]);
		item.put("item_yearmonth", PhotoFixture.MARCH_2014);
		resolver.insert(Items.CONTENT_URI, item);
		ContentValues label = new ContentValues();
		// The label and source rows reuse the fixture's own label and source ids, so the boards
		// must tell the users apart by the item's owner, not by the label or source.
		label.put("label_id", f.labelIds[0]);
		label.put("label_item_id", 999);
		resolver.insert(Labels.CONTENT_URI, label);
		ContentValues source = new ContentValues();
		source.put("source_id", f.sourceId);
		source.put("source_item_id", 999);
		resolver.insert(Sources.CONTENT_URI, source);
	}

	@After
	public void tearDown() {
		f.stop();
	}

	@Test
	public void itemsAndMonthsAreTheSignedInUsersOnly() {
		// Item 999 is left out, and the four fixture items come newest first.
		assertEquals(f.itemIds[3] + "," + f.itemIds[2] + "," + f.itemIds[1] + "," + f.itemIds[0],
				rows(Items.CONTENT_URI, null, "item_id"));
		// Even asked for by its own id, the other user's item yields no row, so rows() returns the
		// empty string.
		assertEquals("", rows(Items.buildItemItemIdUri("999"), null, "item_id"));
		assertEquals(MONTHS, rows(Items.CONTENT_URI_BY_MONTH, null, "_count", "item_yearmonth"));
		// The selection narrows the grouped month query before counting: only the first fixture
		// item remains, giving a single MARCH_2014 row with a count of 1.
		assertEquals("1:" + PhotoFixture.MARCH_2014,
				rows(Items.CONTENT_URI_BY_MONTH, "item_id=" + f.itemIds[0], "_count", "item_yearmonth"));
	}

	@Test
	public void labelAndSourceBoardsWithTheirMonthsAndAnItemsLabelsAndSources() {
		String label = String.valueOf(f.labelIds[0]), source = String.valueOf(f.sourceId);
		// as the boards ask
		assertEquals(f.itemIds[2] + "," + f.itemIds[0], rows(Labels.buildLabelUri(label), "item_deleted=0", "item_id"));
		// The label's board holds items 0 and 2, one in each month, hence a count of 1 per month.
		assertEquals("1:" + PhotoFixture.APRIL_2014 + ",1:" + PhotoFixture.MARCH_2014,
				rows(Labels.buildLabelMonthUri(label), null, "_count", "item_yearmonth"));
		assertEquals(f.itemIds[3] + "," + f.itemIds[2] + "," + f.itemIds[1] + "," + f.itemIds[0],
				rows(Sources.buildSourceUri(source), "item_deleted=0", "item_id"));
		assertEquals(MONTHS, rows(Sources.buildSourceMonthUri(source), null, "_count", "item_yearmonth"));

		// Per-item lists: item 0 carries the label, item 1 has none, item 3 has the source, and
		// item 999's label row stays hidden because the item has another owner.
		assertEquals(label, rows(Items.buildLabelsUri(String.valueOf(f.itemIds[0])), null, "label_id"));
		assertEquals("", rows(Items.buildLabelsUri(String.valueOf(f.itemIds[1])), null, "label_id"));
		assertEquals(source, rows(Items.buildSourcesUri(String.valueOf(f.itemIds[3])), null, "source_id"));
		assertEquals("", rows(Items.buildLabelsUri("999"), null, "label_id"));

		// the other user, signed in after a logout in the same process, sees its own item
		Skeleton other = new Gson().fromJson(new Gson().toJson(f.skeleton), Skeleton.class);
		other.user.userId = f.userId + 1000;
		// After setData the provider's user filter follows the new user id at once, so the same
		// boards now show only item 999.
		BriveLinCentral.getInstance().setData(other);
		assertEquals("999", rows(Labels.buildLabelUri(label), "item_deleted=0", "item_id"));
		assertEquals("999", rows(Sources.buildSourceUri(source), "item_deleted=0", "item_id"));
	}

	@Test
	public void aBatchThatFailsChangesNothing() throws Exception {
		// The delete comes before the failing insert: if the batch were not applied as one
		// transaction, item 0 would already be gone.
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		batch.add(ContentProviderOperation.newDelete(Items.CONTENT_URI)
				.withSelection("item_id=?", new String[] { String.valueOf(f.itemIds[0]) }).build());
		// item_type is required
		batch.add(ContentProviderOperation.newInsert(Items.CONTENT_URI).withValue("item_id", 5).build());
		// applyBatch must throw SQLiteException; reaching fail() means the incomplete insert was
		// accepted.
		try {
			resolver.applyBatch(BriveLinContract.CONTENT_AUTHORITY, batch);
			fail("the batch went through");
		}
		catch (SQLiteException expected) {
		}
		// Both the item and its label row are still present, so the whole batch rolled back,
		// including the delete that ran before the failure.
		assertEquals(String.valueOf(f.itemIds[0]), rows(Items.buildItemItemIdUri(String.valueOf(f.itemIds[0])), null, "item_id"));
		assertEquals(String.valueOf(f.labelIds[0]), rows(Items.buildLabelsUri(String.valueOf(f.itemIds[0])), null, "label_id"));
	}

	@Test
	public void deletingTheBaseUriStartsAnEmptyDatabase() {
		assertEquals(1, resolver.delete(BriveLinContract.BASE_CONTENT_URI, null, null));
		// After the base delete, all three content URIs must return empty cursors.
		for (Uri uri : new Uri[] { Items.CONTENT_URI, Labels.CONTENT_URI, Sources.CONTENT_URI }) {
			Cursor c = resolver.query(uri, null, null, null, null);
			// The URI string is the assertion message, naming the table that still has rows.
			assertEquals(uri.toString(), 0, c.getCount());
			c.close();
		}
	}

	/** The rows, comma separated, newest first; a row's columns joined by ':'. */
	private String rows(Uri uri, String selection, String... columns) {
		// Every URI is sorted by item_created descending, so each URI queried here must accept
		// that column in its order clause; the selection takes no arguments.
		Cursor c = resolver.query(uri, columns, selection, null, "item_created DESC");
		StringBuilder s = new StringBuilder();
		// An empty cursor leaves the builder empty, which the tests compare with "".
		while (c.moveToNext()) {
			s.append(s.length() > 0 ? "," : "");
			// Columns are read by name with getString, so counts and ids come back as decimal
			// text, for example "2:" followed by the month value.
			for (int i = 0; i < columns.length; i++)
				s.append(i > 0 ? ":" : "").append(c.getString(c.getColumnIndex(columns[i])));
		}
		c.close();
		return s.toString();
	}
}
