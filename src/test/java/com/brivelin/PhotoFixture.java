/*
 * Builds one signed-in user on a fresh stub server and fills it the way the app would. Two albums
 * are created, then four one-colour 8×8 JPEGs are each posted as metadata followed by their file,
 * and the app's own sync service downloads everything into the content provider. The public fields
 * give the tests the resulting ids, bytes and times. download, upload, client and url let a test
 * add more server data and sync again. Every call uses the access token kept in skeleton, so
 * swapping that token changes which device later uploads come from.
 */
package com.brivelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.brivelin.model.Fingerprint;
import com.brivelin.model.Item;
import com.brivelin.model.Label;
import com.brivelin.model.Skeleton;
import com.brivelin.model.Upload;
import com.brivelin.network.http.RequestParams;
import com.brivelin.network.http.SyncHttpClient;
import com.brivelin.service.SyncStorageService;
import com.brivelin.stubs.server.ApiServer;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * A signed-in user whose server holds four photos, two taken in March 2014 and two in April 2014,
 * all from the sign-in's device (the source); album "Holidays" holds photos 0 and 2, album
 * "Family" photo 3. The provider is filled by SyncStorageService's own download. Use:
 * <pre>
 * PhotoFixture f = new PhotoFixture();   // in @Before, in a Robolectric test
 * ... f.itemIds[i], f.labelIds[0], f.sourceId, f.bytes[i], f.download() ...
 * f.stop();                              // in @After
 * </pre>
 */
public final class PhotoFixture {

	/** item_yearmonth of photos 0 and 1, and of photos 2 and 3 (the month is zero-based). */
	public static final int MARCH_2014 = 201402, APRIL_2014 = 201403;

	public final ApiServer server;
	/** As stored in BriveLinCentral by the sign-in. */
	public final Skeleton skeleton;
	public final long userId;
	/** The device the photos were sent from; the source of every photo. */
	public final long sourceId;
	/** "Holidays" (photos 0 and 2) and "Family" (photo 3). */
	public final long[] labelIds = new long[2];
	/** Server item ids, oldest photo first. */
	public final long[] itemIds = new long[4];
	/** Each photo's JPEG file as uploaded, same order. */
	public final byte[][] bytes = new byte[4][];
	public final long[] created = new long[4];

	/**
	 * Created on the first download and reused, so every later download runs on the same service
	 * instance.
	 */
	private ServiceController<SyncStorageService> service;

	public PhotoFixture() throws Exception {
		server = TestSupport.startServer();
		skeleton = TestSupport.signIn(server, "ada@example.com");
		userId = skeleton.user.userId;
		sourceId = skeleton.user.devices.get(0).deviceId;
		labelIds[0] = addLabel("Holidays");
		labelIds[1] = addLabel("Family");
		// Photo i gets colors[i] and labels[i]: photo 0 is red in Holidays, 1 is green in no
		// album, 2 is blue in Holidays, and 3 is yellow in Family.
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
		long[][] labels = { { labelIds[0] }, {}, { labelIds[0] }, { labelIds[1] } };
		for (int i = 0; i < 4; i++) {
			// Noon on March 10 and 11 for photos 0 and 1, and on April 12 and 13 for photos 2 and
			// 3, so itemIds run oldest first.
			created[i] = new GregorianCalendar(2014, i < 2 ? Calendar.MARCH : Calendar.APRIL, 10 + i, 12, 0).getTimeInMillis();
			bytes[i] = jpeg(colors[i]);
			// Local ids "100" to "103" are the photos' ids on the sending device.
			itemIds[i] = upload(String.valueOf(100 + i), bytes[i], created[i], labels[i]);
		}
		download();
	}

	public void stop() {
		server.stop();
	}

	/** Runs the sync service's download, as ACTION_DOWNLOAD does, and waits until it is done. */
	public void download() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// Cleared first so that the end broadcast of an earlier download cannot satisfy the wait
		// below.
		shadowOf(app).clearBroadcastIntents();
		Intent intent = new Intent(SyncStorageService.ACTION_DOWNLOAD);
		if (service == null)
			service = Robolectric.buildService(SyncStorageService.class, intent).create();
		// Delivers the intent as the system would, with no flags and start id 1.
		service.withIntent(intent).startCommand(0, 1);
		// The download worker ends by broadcasting the upload info without a text.
		TestSupport.await("the download", new Callable<Boolean>() {
			public Boolean call() {
				for (Intent sent : shadowOf(app).getBroadcastIntents()) {
					if (SyncStorageService.BROADCAST_UPLOAD_INFO.equals(sent.getAction())
							&& sent.getStringExtra(Intent.EXTRA_TEXT) == null)
						return true;
				}
				return false;
			}
		});
	}

	/** A client with the user's token, as another device of the user. */
	public SyncHttpClient client() {
		// Builds a new client on each call from the current token.
		return TestSupport.client(skeleton.accessToken);
	}

	public String url(String path) {
		// Paths are relative to the user's resource; url("") is the user itself.
		return server.getBaseUrl() + "users/" + userId + "/" + path;
	}

	private long addLabel(String name) {
		RequestParams params = new RequestParams();
		params.put("label", name);
		return new Gson().fromJson(client().post(url("labels"), params), Label.class).id;
	}

	/** Sends the photo's metadata, then its file, as SyncStorageService does; returns its item id. */
	public long upload(String localId, byte[] file, long created, long[] labels) throws Exception {
		Upload upload = new Upload();
		upload.sourceItemId = localId;
		upload.item = new Item();
		upload.item.contentType = "image/jpeg";
		upload.item.width = 8;
		upload.item.height = 8;
		upload.item.size = file.length;
		upload.item.created = created;
		upload.item.labels = labels;
		upload.item.fingerprint = new Fingerprint();
		upload.item.fingerprint.algorithm = 1;
		upload.item.fingerprint.value = DigestUtils.md5Hex(file);
		String meta = "{\"uploads\":[" + new Gson().toJson(upload) + "]}";
		// The metadata post answers with an array of uploads; the first carries the server's new
		// item id, which the file post needs.
		long itemId = new Gson().fromJson(client().request("POST", url("images"), meta.getBytes("UTF-8"), "application/json", null),
				Upload[].class)[0].item.itemId;

		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		// The file goes as a multipart part named "data", with a file name built from the local
		// id.
		entity.addPart("data", new InputStreamBody(new ByteArrayInputStream(file), "image/jpeg", localId + ".jpg"));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		entity.writeTo(body);
		// The body is rendered to bytes so the synchronous client can send it; the entity's
		// content type carries the multipart boundary.
		client().request("POST", url("images/" + itemId + "/raw"), body.toByteArray(), entity.getContentType().getValue(), null);
		return itemId;
	}

	/** A small one-colour JPEG. */
	public static byte[] jpeg(int color) {
		// The 8×8 size matches the width and height sent in the upload metadata.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality-90 JPEG, so decoded colours drift slightly from the input, which assertColor
		// allows for.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
