/*
 * Tests the download of SyncStorageService through PhotoFixture, whose constructor already leaves
 * the signed-in user's items, labels and sources in the provider. The first test checks that
 * starting state. The others change or add data on the server through f.client(), run f.download()
 * again, and compare what the provider holds with the fixture's ids. The checks cover items,
 * labels, deletion marks and the stored revision ranges, all read through the column() helper.
 */
package com.brivelin;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.network.http.RequestParams;
import com.brivelin.provider.BriveLinContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ACTION_DOWNLOAD of SyncStorageService against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncDownloadTest {

	private PhotoFixture f;
	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		f = new PhotoFixture();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@After
	public void tearDown() {
		f.stop();
	}

	@Test
	public void downloadBringsTheUserAndEveryItemWithItsSourcesAndLabels() throws Exception {
		// The fixture's user has two labels in the downloaded user data.
		assertEquals(2, BriveLinCentral.getInstance().getData().user.labels.size());
		// Sorted by creation, the rows line up with itemIds and bytes by index: the first two in
		// MARCH_2014 and the last two in APRIL_2014, each with the size of its file.
		Cursor c = resolver.query(BriveLinContract.Items.CONTENT_URI, new String[] { "item_id", "item_yearmonth", "item_size" },
				null, null, "item_created");
		assertEquals(4, c.getCount());
		for (int i = 0; c.moveToNext(); i++) {
			assertEquals(f.itemIds[i], c.getLong(0));
			assertEquals(i < 2 ? PhotoFixture.MARCH_2014 : PhotoFixture.APRIL_2014, c.getInt(1));
			assertEquals(f.bytes[i].length, c.getLong(2));
		}
		c.close();
		// Three label rows and four source rows, all with the fixture's single source, sorted by
		// the item they belong to.
		assertEquals(f.labelIds[0] + "," + f.labelIds[0] + "," + f.labelIds[1],
				column(BriveLinContract.Labels.CONTENT_URI, "label_id", "label_item_id"));
		assertEquals(f.sourceId + "," + f.sourceId + "," + f.sourceId + "," + f.sourceId,
				column(BriveLinContract.Sources.CONTENT_URI, "source_id", "source_item_id"));
	}

	@Test
	public void aSecondDownloadBringsOnlyTheChangedRevisions() throws Exception {
		// A row already downloaded and then lost locally: its revision is not asked for again.
		resolver.delete(BriveLinContract.Items.CONTENT_URI, "item_id=?", new String[] { String.valueOf(f.itemIds[1]) });
		RequestParams params = new RequestParams();
		// Adds the second label to item 2 on the server and deletes item 3 there, giving the next
		// download two changes.
		params.put("labels", String.valueOf(f.labelIds[1]));
		f.client().post(f.url("images/" + f.itemIds[2] + "/labels"), params);
		f.client().delete(f.url("images/" + f.itemIds[3]));

		f.download();
		// Item 1 stays gone, while item 3 is kept as a row rather than removed.
		assertEquals(f.itemIds[0] + "," + f.itemIds[2] + "," + f.itemIds[3],
				column(BriveLinContract.Items.CONTENT_URI, "item_id", "item_created"));
		assertEquals(f.labelIds[0] + "," + f.labelIds[1], labels(f.itemIds[2]));
		assertEquals("", labels(f.itemIds[3]));
		// The deleted item is marked with item_deleted 1, has lost its labels and carries the head
		// revision as its revision.
		assertEquals("1", column(BriveLinContract.Items.buildItemItemIdUri(String.valueOf(f.itemIds[3])), "item_deleted", null));
		long head = BriveLinCentral.getInstance().getData().storage.headRevision;
		assertEquals(String.valueOf(head),
				column(BriveLinContract.Items.buildItemItemIdUri(String.valueOf(f.itemIds[3])), "revision", null));
		// After the download, revision_v2 holds a single range from 0 to the head revision.
		assertEquals("[{\"start\":0,\"end\":" + head + "}]", BriveLinCentral.getString("revision_v2", null));
	}

	@Test
	public void aLongChangeListComesInSeveralRangesAndHalfUploadedPhotosWait() throws Exception {
		// More changes than the server sends at once, of photos whose files never came.
		StringBuilder uploads = new StringBuilder();
		// 201 upload records with metadata only: i = 0 gives sourceItemId 200 and value f0, i =
		// 200 gives 400 and f200; no file follows any of them.
		for (int i = 0; i < 201; i++)
			uploads.append(i > 0 ? "," : "").append("{\"sourceItemId\":\"" + (200 + i)
					+ "\",\"item\":{\"size\":5,\"fingerprint\":{\"algorithm\":1,\"value\":\"f" + i + "\"}}}");
		f.client().request("POST", f.url("images"), ("{\"uploads\":[" + uploads + "]}").getBytes("UTF-8"), "application/json", null);
		// One complete upload after them, dated like the newest fixture item.
		long last = f.upload("500", PhotoFixture.jpeg(Color.BLACK), f.created[3], new long[0]);

		f.download();
		// Sorted by _id, the four fixture items come first and the complete upload last, with none
		// of the 201 records, so the download went on past the first batch of changes.
		assertEquals(f.itemIds[0] + "," + f.itemIds[1] + "," + f.itemIds[2] + "," + f.itemIds[3] + "," + last,
				column(BriveLinContract.Items.CONTENT_URI, "item_id", "_id"));
	}

	private String labels(long itemId) {
		// Sorted by label_id, so an item's labels come in id order.
		return column(BriveLinContract.Items.buildLabelsUri(String.valueOf(itemId)), "label_id", "label_id");
	}

	/** The column's values, comma separated, in the given order. */
	private String column(Uri uri, String column, String order) {
		// A null order leaves the sorting to the provider.
		Cursor c = resolver.query(uri, new String[] { column }, null, null, order);
		StringBuilder s = new StringBuilder();
		// No rows gives the empty string.
		while (c.moveToNext())
			s.append(s.length() > 0 ? "," : "").append(c.getString(0));
		c.close();
		return s.toString();
	}
}
