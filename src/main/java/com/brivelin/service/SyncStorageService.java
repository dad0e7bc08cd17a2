package com.brivelin.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.http.AndroidHttpClient;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Fingerprint;
import com.brivelin.model.Item;
import com.brivelin.model.Label;
import com.brivelin.model.Revision;
import com.brivelin.model.Skeleton;
import com.brivelin.model.Status;
import com.brivelin.model.Upload;
import com.brivelin.network.BriveLinRestClient;
import com.brivelin.network.http.RequestParams;
import com.brivelin.network.http.StatusResponseHandler;
import com.brivelin.network.http.SyncHttpClient;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.receiver.ConnectivityReceiver;
import com.brivelin.utils.Alarms;
import com.brivelin.utils.Lists;
import com.brivelin.utils.UtilRevision;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SyncStorageService extends AwakeService {

	/**
	 * Recomputed by updateCanAutoUpload and cleared by the cancel receiver; all three worker loops
	 * test it before each further round, so clearing it ends them after the row or segment in
	 * hand.
	 */
	private boolean canAutoUpload = false;
	/**
	 * Read only in onDestroy, where a set flag keeps the retry alarm from being registered even
	 * when failed rows remain.
	 */
	private boolean hasQuotaExceeded = false;
	/**
	 * One client shared by all worker threads; each worker adds the bearer header with the current
	 * access token before its first request.
	 */
	private SyncClient clientsync = new SyncClient();
	private ContentResolver contentResolver;

	private ConnectivityManager connectivityManager;
	private SharedPreferences.OnSharedPreferenceChangeListener uploadPrefsChangeListener;

	/**
	 * A null field means no thread of that kind counts as running; the lazy-init methods start a
	 * thread only on null, and the finishing threads reset these fields so a later start can
	 * create a new one.
	 */
	private DownloadWorker downloadWorker;
	private UploadWorker uploadWorker;
	private UploadWorkerBinary uploadWorkerBinary;

	/**
	 * Last connectivity values reported through EventsReceiver; updateCanAutoUpload combines them
	 * with the user's upload preferences.
	 */
	private boolean isConnected;
	private boolean isWifi;
	private boolean isRoaming;
	private long mUserId;

	private BroadcastReceiver uploadCancelReceiver;
	private BroadcastReceiver receiver;

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Values of item_state_upload: 1 and 2 mark rows whose metadata or file still has to be sent,
	 * 3 and 4 park them while uploads are not allowed (3 also marks a row the meta thread has
	 * taken), 5 and 6 mark failures that ACTION_RETRY turns back into 1 and 2, and 0 marks a
	 * complete row. The numeric order matters, since queries such as item_state_upload>3 count
	 * binary-waiting and failed rows together.
	 */
	public static final int UPLOAD_STATE_PENDING_META = 1;
	public static final int UPLOAD_STATE_PENDING_BINARY = 2;
	public static final int UPLOAD_STATE_PENDING_META_WAITING = 3;
	public static final int UPLOAD_STATE_PENDING_BINARY_WAITING = 4;
	public static final int UPLOAD_STATE_PENDING_META_FAILED = 5;
	public static final int UPLOAD_STATE_PENDING_BINARY_FAILED = 6;

	/**
	 * Actions read in onStartCommand, except ACTION_CANCEL_UPLOAD, which arrives as a local
	 * broadcast to the receiver registered in onCreate.
	 */
	public static final String ACTION_UPLOAD = "com.brivelin.ACTION_UPLOAD";
	public static final String ACTION_DOWNLOAD = "com.brivelin.ACTION_DOWNLOAD";
	public static final String ACTION_CANCEL_UPLOAD = "com.brivelin.ACTION_CANCEL_UPLOAD";
	public static final String ACTION_RETRY = "com.brivelin.ACTION_RETRY";

	/**
	 * Sent with EXTRA_TEXT "refresh" while a worker is busy, and with a null text when a worker
	 * finds no other worker left or the service is destroyed.
	 */
	public static final String BROADCAST_UPLOAD_INFO = "com.brivelin.UPLOAD_INFO";

	public interface IdleListener {
		public void isIdle();
	}

	/**
	 * Returned by onBind so clients in the same process can call the service's public methods
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public SyncStorageService getService() {
			return SyncStorageService.this;
		}
	}

	/**
	 * Client for the JSON calls; failures are logged, except when a label already exists, and
	 * onRequestFailed returns null.
	 */
	class SyncClient extends SyncHttpClient {

		@Override
		public String onRequestFailed(Throwable error, String content) {
			if (!(error instanceof StatusResponseHandler.LabelAlreadyExistsException))
				error.printStackTrace();
			return null;
		}

	}

	/**
	 * Starts the meta thread only when none is running. The binary worker clears uploadWorker once
	 * that thread has ended, so a later call can start a fresh thread.
	 */
	private void uploaderLazyInit() {

		if (uploadWorker == null) {
			uploadWorker = new UploadWorker();
			uploadWorker.setPriority(Thread.MIN_PRIORITY);
			uploadWorker.start();

			// Holds the caller for up to one second after the start; wait releases the monitor, so
			// other callers can enter the synchronized start methods meanwhile, and an interrupt
			// only ends the pause early.
			synchronized (this) {
				try {
					wait(1000);
				}
				catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Same pattern as uploaderLazyInit, for the file thread; the meta thread reaches it after all
	 * its batches are posted.
	 */
	private void uploaderBinaryLazyInit() {

		if (uploadWorkerBinary == null) {
			uploadWorkerBinary = new UploadWorkerBinary();
			uploadWorkerBinary.setPriority(Thread.MIN_PRIORITY);
			uploadWorkerBinary.start();

			synchronized (this) {
				try {
					wait(1000);
				}
				catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * The download thread keeps normal priority, unlike the two upload threads, which run at
	 * minimum priority.
	 */
	private void downloaderLazyInit() {

		if (downloadWorker == null) {
			downloadWorker = new DownloadWorker();
			downloadWorker.start();

			synchronized (this) {
				try {
					wait(1000);
				}
				catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Meta thread: takes state-1 rows one at a time, newest _ID first, turns each into an Upload
	 * and posts them in batches, then hands over to the binary and download threads.
	 */
	private class UploadWorker extends Thread {
		public UploadWorker() {
		}

		@Override
		public void run() {

			// Recomputing first sets canAutoUpload for the loop condition and, when uploads are
			// allowed, moves parked rows back from 3 to 1 so the query below can see them.
			updateCanAutoUpload();
			clientsync.addHeader("Authorization", "Bearer " + BriveLinCentral.getInstance().getData().accessToken);

			String selection;
			String[] selectionArgs;
			String[] projection = {
					"items._id",
					"item_id",
					"item_local_folder",
					"item_local_id",
					"item_caption",
					"item_width",
					"item_height",
					"item_size",
					"item_created",
					"item_local_fingerprint",
					"item_content_type"
			};

			boolean bUpload;

			// Counts rows taken since the last send, including rows that failed and added nothing,
			// so a batch may hold fewer uploads than this count.
			int upIndex = 0;

			ArrayList<Upload> uploads = new ArrayList<Upload>();

			do {
				bUpload = false;
				selection = "item_state_upload=?";

				// query items whose meta data is pending
				selectionArgs = new String[] { String.valueOf(UPLOAD_STATE_PENDING_META) };
				// LIMIT 1 inside the sort string fetches a single row per round; because that row
				// is moved to state 3 before the next round, each round sees the next pending row.
				Cursor c = contentResolver.query(BriveLinContract.Items.CONTENT_URI, projection, selection, selectionArgs,
						" _ID DESC LIMIT 1");

				try {
					if (c != null && c.moveToFirst()) {

						// stop any binary uploads
						if (uploadWorkerBinary != null) {
							// The binary thread also checks for state-1 rows on its own and ends
							// its loop while any exist.
							uploadWorkerBinary.interrupt();
						}

						bUpload = true;

						setAutoUploadInfo("refresh");

						ContentValues values = new ContentValues();
						// State 3 takes the row out of the state-1 query; the update matches by
						// _id and the signed-in user.
						values.put("item_state_upload", UPLOAD_STATE_PENDING_META_WAITING);
						contentResolver.update(BriveLinContract.Items.CONTENT_URI, values, "_id=? AND item_user_id=?",
								new String[] { c.getString(c.getColumnIndex("_id")),
										String.valueOf(BriveLinCentral.getInstance().getData().user.userId) });

						long idLabel = -1;

						// try to write the meta information about the upload to the API
						try {

							// associate the label - check if the folder label already exists
							if (BriveLinCentral.getBoolean("sync_import_folder", true)) {

								// get the name of the local folder
								String label = c.getString(c.getColumnIndex("item_local_folder"));

								// getIdLabelByName gives -1 for an unknown name; only then is the
								// label created by a POST to users/{mUserId}/labels, and the
								// returned label is appended to the cached user labels through
								// setLabels.
								idLabel = BriveLinCentral.getIdLabelByName(label);

								if (idLabel == -1) {

									// the label doesn't exists so we create the label
									RequestParams params = new RequestParams();
									params.put("label", label);

									Label newLabel = new Gson().fromJson(clientsync.post(BriveLinRestClient.getAbsoluteUrl(String.format(
											"users/%1$s/labels", mUserId)), params), Label.class);

									idLabel = newLabel.id;

									List<Label> labels = BriveLinCentral.getInstance().getData().user.labels;
									labels.add(newLabel);
									BriveLinCentral.getInstance().setLabels(labels);
								}

							}

							Item uploadItem = new Item();
							uploadItem.caption = c.getString(c.getColumnIndex("item_caption"));
							uploadItem.width = c.getInt(c.getColumnIndex("item_width"));
							uploadItem.height = c.getInt(c.getColumnIndex("item_height"));
							uploadItem.size = c.getLong(c.getColumnIndex("item_size"));
							uploadItem.created = c.getLong(c.getColumnIndex("item_created"));

							Fingerprint fp = new Fingerprint();
							fp.value = c.getString(c.getColumnIndex("item_local_fingerprint"));

							fp.algorithm = 1;
							uploadItem.fingerprint = fp;
							uploadItem.contentType = c.getString(c.getColumnIndex("item_content_type"));

							// Without the folder option, idLabel stays -1 and the item is sent
							// without labels.
							if (idLabel != -1) {
								long[] labelIds = new long[1];
								labelIds[0] = idLabel;
								uploadItem.labels = labelIds;
							}

							// 1 .. 30 upload items
							Upload uploadObject = new Upload();
							// onSuccess reads this local id back from the reply to find the row by
							// item_local_id.
							uploadObject.sourceItemId = c.getString(c.getColumnIndex("item_local_id"));
							uploadObject.item = uploadItem;
							uploads.add(uploadObject);
						}
						catch (Exception e) {

							// Any failure in label handling or row reading marks this row 5, so
							// the query skips it until ACTION_RETRY resets it; the loop itself
							// goes on with the next row.
							ContentValues valuesF = new ContentValues();
							valuesF.put("item_state_upload", UPLOAD_STATE_PENDING_META_FAILED);
							contentResolver.update(BriveLinContract.Items.CONTENT_URI, valuesF, "item_local_id="
									+ c.getString(c.getColumnIndex("item_local_id")) + " AND item_user_id="
									+ String.valueOf(BriveLinCentral.getInstance().getData().user.userId), null);

						}

						upIndex++;
						// A batch goes out when the counter passes 30, that is on the 31st row
						// taken; the list and the counter are then reset.
						if (upIndex > 30) {

							// 2 .. append and send items
							JsonElement element = new Gson().toJsonTree(uploads, new TypeToken<List<Upload>>() {}.getType());
							JsonObject uploadsJson = new JsonObject();
							uploadsJson.add("uploads", element);

							try {
								// The body {"uploads": [...]} is gzip-compressed by
								// AndroidHttpClient when it exceeds the minimum gzip size; the
								// reply goes to oItemMetaRestResponse.
								AbstractHttpEntity entity = AndroidHttpClient.getCompressedEntity(uploadsJson
										.toString().getBytes(), contentResolver);
								BriveLinRestClient.postItemMeta(entity, oItemMetaRestResponse);
							}
							catch (IOException e) {
								e.printStackTrace();
							}
							uploads.clear();
							upIndex = 0;
						}
					}
				}
				catch (Exception e) {
					// Any other error ends the loop; rows already moved to 3 stay there until
					// updateCanAutoUpload or the cancel receiver returns them to 1.
					bUpload = false;
				}
				finally {
					if (c != null) {
						c.close();
					}
				}

			}
			while (canAutoUpload && bUpload && !BriveLinCentral.isEmptyToken());

			// last chance .... no more items
			if (upIndex > 0) {

				// 2 .. append and send items
				JsonElement element = new Gson().toJsonTree(uploads, new TypeToken<List<Upload>>() {}.getType());
				// Sends the remainder; for example, with 45 rows taken, 31 went out inside the
				// loop and the last 14 go here.
				JsonObject uploadsJson = new JsonObject();
				uploadsJson.add("uploads", element);

				try {

					AbstractHttpEntity entity = AndroidHttpClient.getCompressedEntity(uploadsJson.toString()
							.getBytes(), contentResolver);
					BriveLinRestClient.postItemMeta(entity, oItemMetaRestResponse);

				}
				catch (IOException e) {
					e.printStackTrace();
				}
				uploads.clear();
			}

			// start binary uploads
			startBinaryUploader();

			// fire download worker on demand
			if (downloadWorker == null) {
				// The binary thread starts only after all metadata has been posted; the download
				// thread is started only when its field is null.
				startDownloader();
			}
		}

	}

	boolean shouldCreateVolume = false;

	/**
	 * Download thread: refreshes the cached user data, then requests the revision ranges
	 * UtilRevision reports and stores their items, until no range is left, a request returns null
	 * or uploads become disallowed.
	 */
	private class DownloadWorker extends Thread {
		public DownloadWorker() {
		}

		@Override
		public void run() {

			updateCanAutoUpload();

			if (!BriveLinCentral.isEmptyToken()) {

				// auth header
				clientsync.addHeader("Authorization", "Bearer " + BriveLinCentral.getInstance().getData().accessToken);

				try {
					// request user data
					JsonElement jData = clientsync.get(BriveLinRestClient.getAbsoluteUrl(String.format("users/%1$s", mUserId)));

					// A null reply skips the whole revision sync; the thread still clears its
					// field below.
					if (jData != null) {

						// 0 .. put skeleton model into central data center

						// transform string to model
						Skeleton data = new Gson().fromJson(jData, Skeleton.class);
						BriveLinCentral.getInstance().setData(data);

						// 1 .. request for missing revisions

						// check gaps
						UtilRevision.Segment mySegment = UtilRevision.getInstance().getNextRequest(
								BriveLinCentral.getInstance().getData().storage.headRevision);
						if (mySegment != null) {
							setAutoUploadInfo("refresh");
						}

						while (mySegment != null && canAutoUpload && !BriveLinCentral.isEmptyToken()) {

							RequestParams params = new RequestParams();
							// minRevision is always sent, maxRevision only for a non-zero end; for
							// a segment 120..0 only minRevision=120 goes out.
							params.put("minRevision", String.valueOf(mySegment.start));
							// only add max revision when valid
							if (mySegment.end != 0) params.put("maxRevision", String.valueOf(mySegment.end));

							JsonElement jResponseRevision = clientsync.get(
									BriveLinRestClient.getAbsoluteUrl(String.format("users/%1$s/images", mUserId)), params);

							if (jResponseRevision != null) {

								// 2 .. process response
								Revision revision = new Gson().fromJson(jResponseRevision, Revision.class);

								// Each item goes through insertOrUpdate, which writes it only when
								// no local row exists or the incoming revision is newer.
								for (int i = 0; i < revision.items.length; i++) {
									insertOrUpdate(revision.items[i]);
								}

								// 3 .. new segment
								UtilRevision.Segment mySegmentFinish = UtilRevision.getInstance().getNewSegment();
								// The completed segment records the range the server returned, not
								// the one requested, before the next gap is computed.
								mySegmentFinish.start = revision.minRevision;
								mySegmentFinish.end = revision.maxRevision;
								// save storage details (how much disk space is used)
								BriveLinCentral.getInstance().setStorage(revision.storage);

								UtilRevision.getInstance().addCompleteRequest(mySegmentFinish);
								mySegment = UtilRevision.getInstance().getNextRequest(
										BriveLinCentral.getInstance().getData().storage.headRevision);

								contentResolver.notifyChange(BriveLinContract.Items.CONTENT_URI_UPDATE, null, false);
							}
							else {
								// A null reply ends the loop without recording the segment as
								// complete.
								mySegment = null;
							}
						}
					}

				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Clearing the field lets startDownloader create a new thread later; the finished
			// broadcast goes out only when both upload thread fields are null.
			downloadWorker = null;

			// fire off info that all uploader are finished!
			if (uploadWorker == null && uploadWorkerBinary == null) setAutoUploadInfo(null);
		}

	}

	/**
	 * Derives canAutoUpload and moves rows between pending and waiting states to match. When photo
	 * upload is disabled, the flag is cleared and no row is touched.
	 */
	public void updateCanAutoUpload() {

		if (!BriveLinCentral.isPhotoUploadEnabled()) {
			this.canAutoUpload = false;
		}
		else {
			boolean uploadOnlyOnWiFi = BriveLinCentral.getAutoUploadOnlyOnWiFi();
			boolean uploadAlsoWhenRoaming = BriveLinCentral.getAutoUploadAlsoWhenRoaming();

			boolean canAutoUpload = true;
			// Every condition must hold: with WiFi-only set and a mobile connection, isWifi is
			// false and the result is false; with roaming not allowed, a roaming connection blocks
			// too; the active network is also checked directly, apart from the stored flags.
			canAutoUpload &= isConnected;
			canAutoUpload &= uploadOnlyOnWiFi ? isWifi : true;
			canAutoUpload &= uploadAlsoWhenRoaming ? true : !isRoaming;
			canAutoUpload &= (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected());
			canAutoUpload &= !BriveLinCentral.isEmptyToken() ? true : false;
			this.canAutoUpload = canAutoUpload;

			if (canAutoUpload) {
				ContentValues valuesF = new ContentValues();
				// Rows waiting for their binary upload go back to pending (4 to 2).
				valuesF.put("item_state_upload", UPLOAD_STATE_PENDING_BINARY);
				contentResolver.update(BriveLinContract.Items.CONTENT_URI, valuesF, "item_state_upload="
						+ UPLOAD_STATE_PENDING_BINARY_WAITING + " AND item_user_id="
						+ String.valueOf(BriveLinCentral.getInstance().getData().user.userId), null);
			}

			// With uploads allowed, parked meta rows (3) return to 1 so the meta query sees them
			// again; the 4-to-2 move is repeated here.
			if (canAutoUpload) {
				ContentValues valuesF = new ContentValues();
				valuesF.put("item_state_upload", UPLOAD_STATE_PENDING_META);
				contentResolver.update(BriveLinContract.Items.CONTENT_URI, valuesF, "item_state_upload="
						+ UPLOAD_STATE_PENDING_META_WAITING + " AND item_user_id="
						+ String.valueOf(BriveLinCentral.getInstance().getData().user.userId), null);

				ContentValues valuesB = new ContentValues();
				valuesB.put("item_state_upload", UPLOAD_STATE_PENDING_BINARY);

				contentResolver.update(BriveLinContract.Items.CONTENT_URI, valuesB, "item_state_upload="
						+ UPLOAD_STATE_PENDING_BINARY_WAITING + " AND item_user_id="
						+ String.valueOf(BriveLinCentral.getInstance().getData().user.userId), null);
			}
			else {
				// When uploads are not allowed but a token exists, pending rows are parked (1 to
				// 3, 2 to 4) so the worker queries pass over them; without a token no row changes.
				if (BriveLinCentral.isEmptyToken() == false) {
					ContentValues valuesF = new ContentValues();
					valuesF.put("item_state_upload", UPLOAD_STATE_PENDING_META_WAITING);
					contentResolver.update(BriveLinContract.Items.CONTENT_URI, valuesF, "item_state_upload="
							+ UPLOAD_STATE_PENDING_META + " AND item_user_id="
							+ String.valueOf(BriveLinCentral.getInstance().getData().user.userId), null);

					ContentValues valuesB = new ContentValues();
					valuesB.put("item_state_upload", UPLOAD_STATE_PENDING_BINARY_WAITING);
					contentResolver.update(BriveLinContract.Items.CONTENT_URI, valuesB, "item_state_upload="
							+ UPLOAD_STATE_PENDING_BINARY + " AND item_user_id="
							+ String.valueOf(BriveLinCentral.getInstance().getData().user.userId), null);
				}

			}
		}
	}

	/**
	 * Connectivity receiver that copies each reported state into the service flags and recomputes
	 * canAutoUpload.
	 */
	private class EventsReceiver extends ConnectivityReceiver {

		public EventsReceiver() {
			super();
			// updateValues comes from ConnectivityReceiver; updateCanAutoUpload runs right after
			// it, so connectivityManager and contentResolver must already be set when this
			// receiver is built.
			updateValues(SyncStorageService.this);

			updateCanAutoUpload();

		}

		@Override
		public void onConnectivityEventReceived(boolean isConnected, boolean isWifi, boolean isRoaming) {
			SyncStorageService.this.isConnected = isConnected;
			SyncStorageService.this.isWifi = isWifi;
			SyncStorageService.this.isRoaming = isRoaming;
			updateCanAutoUpload();
		}
	}

	private void registerUploadCancelReceiver() {

		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);

		uploadCancelReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// Clearing the flag ends each worker loop after its current round; parked rows 3
				// and 4 go back to 1 and 2 so they stay queued for the next run. Being registered
				// with LocalBroadcastManager, it only receives broadcasts sent inside this
				// process.
				canAutoUpload = false;

				ContentValues valuesF = new ContentValues();
				valuesF.put("item_state_upload", UPLOAD_STATE_PENDING_META);
				contentResolver.update(BriveLinContract.Items.CONTENT_URI, valuesF, "item_state_upload="
						+ UPLOAD_STATE_PENDING_META_WAITING + " AND item_user_id="
						+ String.valueOf(BriveLinCentral.getInstance().getData().user.userId), null);

				ContentValues valuesF2 = new ContentValues();
				valuesF2.put("item_state_upload", UPLOAD_STATE_PENDING_BINARY);
				contentResolver.update(BriveLinContract.Items.CONTENT_URI, valuesF2, "item_state_upload="
						+ UPLOAD_STATE_PENDING_BINARY_WAITING + " AND item_user_id="
						+ String.valueOf(BriveLinCentral.getInstance().getData().user.userId), null);
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_CANCEL_UPLOAD);
		bm.registerReceiver(uploadCancelReceiver, filter);
	}

	private void unregisterUploadCancelReceiver() {
		if (uploadCancelReceiver != null) {
			LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);

			bm.unregisterReceiver(uploadCancelReceiver);
		}
	}

	private void registerConnectivityReceiver(BroadcastReceiver receiver) {
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered on the application context, which onDestroy also uses to unregister it.
		getApplicationContext().registerReceiver(receiver, filter);
	}

	/**
	 * Every preference change recomputes canAutoUpload, whatever its key; the listener is held in
	 * a field because SharedPreferences keeps registered listeners only weakly.
	 */
	private void registerOnSharedPreferenceChangeListener() {
		SharedPreferences prefs = BriveLinCentral.getPreferences();
		uploadPrefsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				updateCanAutoUpload();
			}

		};
		prefs.registerOnSharedPreferenceChangeListener(uploadPrefsChangeListener);
	}

	private void unregisterOnSharedPreferenceChangeListener() {
		if (uploadPrefsChangeListener != null) {
			SharedPreferences prefs = BriveLinCentral.getPreferences();
			prefs.unregisterOnSharedPreferenceChangeListener(uploadPrefsChangeListener);
		}
	}

	/**
	 * Projection for insertOrUpdate: only the stored revision, read at index 0.
	 */
	private interface ItemsQuery {
		String[] PROJECTION = { "revision" };

		int REVISION = 0;
	}

	/**
	 * Writes a server item when no local row exists for its item_id or the local revision is
	 * lower; an equal or higher local revision leaves everything unchanged. Even then, only fully
	 * uploaded or deleted items are stored, and partial uploads are skipped.
	 */
	private void insertOrUpdate(Item item) {

		Cursor cursor;
		boolean bAdd = false;

		cursor = getContentResolver().query(BriveLinContract.Items.buildItemItemIdUri(String.valueOf(item.itemId)),
				ItemsQuery.PROJECTION, null, null, null);

		if (cursor != null && cursor.getCount() != 0) {

			cursor.moveToFirst();
			if (cursor.getLong(ItemsQuery.REVISION) < item.revision) bAdd = true;
		}
		else {
			bAdd = true;
		}
		cursor.close();

		if (bAdd) {

			if (item.size == item.uploadedSize || item.deleted) {

				ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

				Calendar calendar = new GregorianCalendar();
				calendar.setTimeInMillis(item.created);

				// Delete and insert go in one batch, so every row holding this item_id is replaced
				// by a single new row in state 0.
				batch.add(ContentProviderOperation.newDelete(BriveLinContract.Items.CONTENT_URI)
						.withSelection("item_id=?", new String[] { String.valueOf(item.itemId) }).build());

				// The set drops duplicate source ids, so each source row is inserted once.
				Set<Long> setSources = new HashSet<Long>();
				for (int index = 0; index < item.sources.length; index++) {
					setSources.add(item.sources[index].sourceId);
				}

				// default content type when missing
				if (item.contentType == null) item.contentType = "image/jpg";

				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(BriveLinContract.Items.CONTENT_URI);
				builder.withValue("item_id", item.itemId);
				builder.withValue("revision", item.revision);
				builder.withValue("item_created", item.created);
				builder.withValue("item_uploadedsize", item.uploadedSize);
				builder.withValue("item_modified", item.modified);
				builder.withValue("item_uploaded", item.uploaded);
				builder.withValue("item_height", item.height);
				builder.withValue("item_width", item.width);
				builder.withValue("item_caption", item.caption);
				builder.withValue("item_content_type", item.contentType);
				builder.withValue("item_deleted", item.deleted);
				builder.withValue("item_owner_id", item.ownerId);
				builder.withValue("item_user_id", BriveLinCentral.getInstance().getData().user.userId);
				builder.withValue("item_type", item.type);
				builder.withValue("item_size", item.size);
				builder.withValue("item_local_id", 0);
				builder.withValue("item_local_fingerprint", item.fingerprint != null ? item.fingerprint.value : "");
				builder.withValue("item_local_fingerprint_algorithm",
						item.fingerprint != null ? item.fingerprint.algorithm : 0L);
				// Calendar.MONTH runs from 0 to 11, so the value is year*100 plus 0 to 11, e.g.
				// year*100+11 for an item from the twelfth month; the calendar uses the default
				// time zone.
				builder.withValue("item_yearmonth", (calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH)));

				// mark entry as ready for downloads!
				builder.withValue("item_state_upload", 0);

				batch.add(builder.build());

				// 3 .. insert sources
				Iterator<Long> iter = setSources.iterator();
				while (iter.hasNext()) {
					builder = ContentProviderOperation.newInsert(BriveLinContract.Sources.CONTENT_URI);
					builder.withValue("source_item_id", item.itemId);
					builder.withValue("source_id", iter.next());

					batch.add(builder.build());
				}

				// 4 .. insert labels
				for (long label : item.labels) {
					builder = ContentProviderOperation.newInsert(BriveLinContract.Labels.CONTENT_URI);
					builder.withValue("label_id", label);
					builder.withValue("label_item_id", item.itemId);

					batch.add(builder.build());
				}

				try {
					// Errors are only logged, and the revision loop continues with the next item.
					getContentResolver().applyBatch("com.brivelin", batch);
					getContentResolver().notifyChange(BriveLinContract.Items.CONTENT_URI_UPDATE, null, false);

				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Without an access token the service stops at once and registers nothing, which is why
		// every unregister in onDestroy is guarded.
		if (BriveLinCentral.isEmptyToken() == true) {
			this.stopSelf();
		}
		else {
			System.setProperty("http.keepAlive", "true");
			connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

			BriveLinCentral.getInstance().init(this);
			// The user id is used in every API path; each command reads it again, so an account
			// signed in after a logout is served by the same instance.
			mUserId = BriveLinCentral.getInstance().getData().user.userId;

			// Must be set, like connectivityManager, before EventsReceiver is built below, because
			// its constructor already calls updateCanAutoUpload.
			contentResolver = getContentResolver();

			registerUploadCancelReceiver();

			receiver = new EventsReceiver();
			registerConnectivityReceiver(receiver);

			// update values when settings are changed
			registerOnSharedPreferenceChangeListener();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Upload and download return START_REDELIVER_INTENT, so the system delivers the intent
		// again if the process is killed; retry, unknown actions, a null intent and a missing
		// token fall through to START_NOT_STICKY.
		if (BriveLinCentral.isEmptyToken()) {
			this.stopSelf();
		}
		else if (intent != null) {
			mUserId = BriveLinCentral.getInstance().getData().user.userId;
			final String action = intent.getAction();
			if (action.equals(ACTION_UPLOAD)) {

				startUploader();
				return Service.START_REDELIVER_INTENT;
			}
			else {
				if (action.equals(ACTION_DOWNLOAD)) {

					startDownloader();
					return Service.START_REDELIVER_INTENT;
				}
				else {
					if (ACTION_RETRY.equals(action)) {

						// Retry turns this user's failed rows back into pending ones (5 to 1, 6 to
						// 2) before the meta thread starts; that thread later starts the binary
						// thread.
						ContentValues valuesF = new ContentValues();
						valuesF.put("item_state_upload", UPLOAD_STATE_PENDING_META);
						contentResolver.update(BriveLinContract.Items.CONTENT_URI, valuesF,
								"item_state_upload=" + UPLOAD_STATE_PENDING_META_FAILED + " AND item_user_id="
										+ String.valueOf(BriveLinCentral.getInstance().getData().user.userId), null);

						ContentValues valuesF2 = new ContentValues();
						valuesF2.put("item_state_upload", UPLOAD_STATE_PENDING_BINARY);
						contentResolver.update(BriveLinContract.Items.CONTENT_URI, valuesF2,
								"item_state_upload=" + UPLOAD_STATE_PENDING_BINARY_FAILED + " AND item_user_id="
										+ String.valueOf(BriveLinCentral.getInstance().getData().user.userId), null);
						startUploader();
					}
				}
			}
		}

		return Service.START_NOT_STICKY;
	}

	/**
	 * The three start methods share this object's monitor, so two callers cannot both see a null
	 * field and start two threads of one kind.
	 */
	private synchronized void startUploader() {
		uploaderLazyInit();
	}

	private synchronized void startBinaryUploader() {
		uploaderBinaryLazyInit();
	}

	private synchronized void startDownloader() {
		downloaderLazyInit();
	}

	/**
	 * Cancels the retry alarm and sets the flag that keeps onDestroy from registering it again.
	 */
	public void onQuotaExceeded() {

		Alarms.unregisterRetryFailedAlarm();
		hasQuotaExceeded = true;
	}

	public void notifyRoamingSoAutoUploadDisabled() {

	}

	public void onNoNetwork() {

	}

	/**
	 * Unregisters in the reverse order of onCreate's registrations; only the worker references are
	 * cleared, and the threads are not interrupted here.
	 */
	@Override
	public void onDestroy() {

		unregisterOnSharedPreferenceChangeListener();

		if (receiver != null) getApplicationContext().unregisterReceiver(receiver);

		unregisterUploadCancelReceiver();

		synchronized (this) {
			if (uploadWorker != null) {

				uploadWorker = null;
			}
		}

		synchronized (this) {
			if (uploadWorkerBinary != null) {

				uploadWorkerBinary = null;
			}
		}

		synchronized (this) {
			if (downloadWorker != null) {

				downloadWorker = null;
			}
		}

		setAutoUploadInfo(null);

		// unregister alarm to sync items if there are no items waiting
		if (contentResolver != null && !BriveLinCentral.isEmptyToken()) {

			// Counts this user's rows above state 3, that is binary-waiting (4) and failed (5, 6):
			// with none the retry alarm is removed, otherwise it may be registered unless the
			// quota was exceeded.
			int queuedFailedUploadCount = 0;

			Cursor c = contentResolver.query(BriveLinContract.Items.CONTENT_URI, null, "item_state_upload>"
					+ UPLOAD_STATE_PENDING_META_WAITING + " AND item_user_id="
					+ String.valueOf(BriveLinCentral.getInstance().getData().user.userId), null, null);
			try {
				queuedFailedUploadCount = c.getCount();
			}
			finally {
				if (c != null) {
					c.close();
				}
			}
			if (queuedFailedUploadCount == 0) {
				Alarms.unregisterRetryFailedAlarm();
			}
			else if (!hasQuotaExceeded) {
				Alarms.maybeRegisterRetryFailedAlarm();
			}
		}
		super.onDestroy();
	}

	/**
	 * Uses the global sendBroadcast, unlike the local cancel broadcast, so receivers registered on
	 * any Context in the app get it.
	 */
	private void setAutoUploadInfo(String info) {

		Intent broadcast = new Intent(BROADCAST_UPLOAD_INFO);
		broadcast.putExtra(Intent.EXTRA_TEXT, info);
		sendBroadcast(broadcast);
	}

	/**
	 * Handles the reply to each metadata batch: every returned Upload maps a local row, found by
	 * the local id in sourceItemId, to its new server item.
	 */
	StatusResponseHandler oItemMetaRestResponse = new StatusResponseHandler() {

		@Override
		public void onSuccess(JsonElement response) {

			// update the local items with the uploaded meta data
			ArrayList<Upload> uploads;
			// The reply must be a plain JSON array of Upload objects.
			uploads = new Gson().fromJson(response.toString(), new TypeToken<List<Upload>>() {}.getType());

			ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

			ContentProviderOperation.Builder builder;
			for (int uploadIndex = 0; uploadIndex < uploads.size(); uploadIndex++) {
				Item newItem = uploads.get(uploadIndex).item;
				// Long.parseLong throws on a non-numeric id, which ends the handler before any
				// batch is applied.
				long localId = Long.parseLong(uploads.get(uploadIndex).sourceItemId);

				Calendar calendar = new GregorianCalendar();
				calendar.setTimeInMillis(newItem.created);

				Set<Long> setSources = new HashSet<Long>();
				for (int index = 0; index < newItem.sources.length; index++) {
					setSources.add(newItem.sources[index].sourceId);
				}

				// 1 .. delete any existing item with the same id
				batch.add(ContentProviderOperation.newDelete(BriveLinContract.Items.CONTENT_URI)
						.withSelection("item_id=?", new String[] { String.valueOf(newItem.itemId) })
						.build());

				// 2 update item
				builder = ContentProviderOperation.newUpdate(BriveLinContract.Items.CONTENT_URI).withSelection(
						"item_local_id=?", new String[] { String.valueOf(localId) });
				// Only server fields are written to the local row. Because the delete above runs
				// first in the batch, any row already holding this item_id, such as one stored by
				// the download thread, is removed before the update.
				builder.withValue("item_id", newItem.itemId);
				builder.withValue("revision", newItem.revision);
				builder.withValue("item_created", newItem.created);
				builder.withValue("item_uploadedsize", newItem.uploadedSize);
				builder.withValue("item_modified", newItem.modified);
				builder.withValue("item_uploaded", newItem.uploaded);
				builder.withValue("item_height", newItem.height);
				builder.withValue("item_width", newItem.width);
				builder.withValue("item_caption", newItem.caption);
				builder.withValue("item_content_type", newItem.contentType);
				builder.withValue("item_deleted", newItem.deleted);
				builder.withValue("item_owner_id", newItem.ownerId);
				builder.withValue("item_type", newItem.type);
				builder.withValue("item_size", newItem.size);
				builder.withValue("item_user_id", BriveLinCentral.getInstance().getData().user.userId);
				builder.withValue("item_yearmonth", (calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH)));

				// if size is equal uploadedSize set state upload to 0 - so the image will be paged
				if (newItem.size == newItem.uploadedSize) {
					builder.withValue("item_state_upload", 0);
				}
				else {
					// A partly uploaded item gets state 2, which the binary thread picks up; e.g.
					// size 5000 with uploadedSize 0 gives 2.
					builder.withValue("item_state_upload", UPLOAD_STATE_PENDING_BINARY);
				}
				batch.add(builder.build());

				// 3 insert new sources
				Iterator<Long> iter = setSources.iterator();
				while (iter.hasNext()) {
					builder = ContentProviderOperation.newInsert(BriveLinContract.Sources.CONTENT_URI);
					builder.withValue("source_item_id", newItem.itemId);
					builder.withValue("source_id", iter.next());

					batch.add(builder.build());
				}

				// 4 insert new labels
				for (long label : newItem.labels) {
					builder = ContentProviderOperation.newInsert(BriveLinContract.Labels.CONTENT_URI);
					builder.withValue("label_id", label);
					builder.withValue("label_item_id", newItem.itemId);

					batch.add(builder.build());
				}
			}

			try {
				contentResolver.applyBatch("com.brivelin", batch);
				contentResolver.notifyChange(BriveLinContract.Items.CONTENT_URI_UPDATE, null, false);
			}
			catch (RemoteException e) {
				// Batch failures are rethrown as RuntimeException, unlike insertOrUpdate, which
				// only logs them.
				throw new RuntimeException("Problem applying batch operation", e);
			}
			catch (OperationApplicationException e) {
				throw new RuntimeException("Problem applying batch operation", e);
			}
		}

		@Override
		public void onFailure(Throwable e) {
			e.printStackTrace();
		}
	};

	/**
	 * Binary thread: sends one file per round for state-2 rows, newest first, while no metadata is
	 * pending and uploads stay allowed.
	 */
	private class UploadWorkerBinary extends Thread {

		public UploadWorkerBinary() {
		}

		@Override
		public void run() {
			updateCanAutoUpload();

			if (!BriveLinCentral.isEmptyToken()) {

				// auth header
				clientsync.addHeader("Authorization", "Bearer " + BriveLinCentral.getInstance().getData().accessToken);

				boolean bUpload;

				String selection;
				String[] selectionArgs;
				String[] projection = {
						"items._id",
						"item_id",
						"item_local_folder",
						"item_local_id",
						"item_caption",
						"item_width",
						"item_height",
						"item_size",
						"item_created",
						"item_local_path",
						"item_local_fingerprint",
						"item_content_type"
				};

				do {

					selection = "item_state_upload=?";

					// some items meta data are waiting for uploads
					selectionArgs = new String[] { String.valueOf(UPLOAD_STATE_PENDING_META) };
					Cursor c = contentResolver.query(BriveLinContract.Items.CONTENT_URI,
							projection, selection, selectionArgs, " _ID DESC LIMIT 1");

					bUpload = false;

					try {

						// Pending metadata takes priority: any state-1 row ends the loop, and the
						// meta thread starts this thread again after its batches.
						if (c != null && c.getCount() > 0) {
							bUpload = false;
						}
						else {

							// items are ready to upload

							// query pending binary uploads
							selection = "item_state_upload=?";
							selectionArgs = new String[] { String.valueOf(UPLOAD_STATE_PENDING_BINARY) };
							Cursor cBinary = contentResolver.query(BriveLinContract.Items.CONTENT_URI, projection, selection,
									selectionArgs, " _ID DESC LIMIT 1");

							if (cBinary != null && cBinary.moveToFirst()) {

								// A finished meta worker is cleared, so a later call can start a fresh one
								if (uploadWorker != null && !uploadWorker.isAlive()) uploadWorker = null;

								bUpload = true;

								setAutoUploadInfo("refresh");

								try {

									try {

										HttpParams params;

										// A new client is built for every file and shut down after
										// a completed request.
										HttpClient httpClient = new DefaultHttpClient();
										params = httpClient.getParams();
										HttpConnectionParams.setConnectionTimeout(params, 3000); // 3 seconds to
										// establish
										// connection
										HttpConnectionParams.setSoTimeout(params, 5000); // 5 seconds socket timeout
										ConnManagerParams.setTimeout(params, 5000); // 5 seconds pause until
										// available
										// connection can
										// be grabbed

										HttpPost postRequest = new HttpPost(BriveLinRestClient.getAbsoluteUrl(String.format(
												"users/%1$s/images/%2$s/raw", mUserId,
												cBinary.getString(cBinary.getColumnIndex("item_id")))));
										// The path uses the server item_id that onSuccess stored
										// in the row.
										postRequest.setParams(params);
										// auth header
										postRequest.addHeader("Authorization", "Bearer "
												+ BriveLinCentral.getInstance().getData().accessToken);

										MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

										boolean fileMissing = false;
										try {
											File file = new File(cBinary.getString(cBinary.getColumnIndex("item_local_path")));
											// FileBody does not open the file, so a missing one is caught here.
											if (!file.isFile()) throw new IOException("No file " + file);

											FileBody body = new FileBody(file);
											reqEntity.addPart("data", body);

										}
										catch (Exception e) {
											// file is missing: remove the local entry
											contentResolver.delete(BriveLinContract.Items.CONTENT_URI,
													"item_id=? AND item_user_id=?",
													new String[] { cBinary.getString(cBinary.getColumnIndex("item_id")),
															String.valueOf(BriveLinCentral.getInstance().getData().user.userId) });
											// The flag skips the POST; the row is deleted, so the
											// next round's query moves on to the next state-2 row.
											fileMissing = true;
										}

										// upload only if file exists
										if (!fileMissing) {

											// send request
											postRequest.setEntity(reqEntity);
											HttpResponse response = httpClient.execute(postRequest);

											BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),
													"UTF-8"));

											// build response string.
											String line;
											StringBuilder responseText = new StringBuilder();

											// Lines are joined without separators, which is enough
											// for parsing the JSON status.
											while ((line = reader.readLine()) != null) {
												responseText.append(line);
											}
											reader.close();

											// create status with item
											Status status;
											// The status data field holds the stored item; its
											// server fields and state 0 are written to the row
											// found by item_local_id, so later queries skip it.
											status = new Gson().fromJson(responseText.toString(), Status.class);
											Item newItem = new Gson().fromJson(status.data, Item.class);

											ContentValues valuesD = new ContentValues();
											valuesD.put("item_id", newItem.itemId);
											valuesD.put("revision", newItem.revision);
											valuesD.put("item_created", newItem.created);
											valuesD.put("item_uploadedsize", newItem.uploadedSize);
											valuesD.put("item_modified", newItem.modified);
											valuesD.put("item_uploaded", newItem.uploaded);
											valuesD.put("item_state_upload", 0);

											contentResolver.update(BriveLinContract.Items.CONTENT_URI, valuesD,
													"item_local_id="
															+ cBinary.getString(cBinary.getColumnIndex("item_local_id"))
															+ " AND item_user_id="
															+ String.valueOf(BriveLinCentral.getInstance().getData().user.userId), null);

											// fire off to gallery that meta information has been updated and added
											contentResolver.notifyChange(BriveLinContract.Items.CONTENT_URI_UPDATE, null, false);
										}
										httpClient.getConnectionManager().shutdown();
									}

									catch (Exception e2) {

										// Any failure marks the row 6, so the loop continues with
										// the next state-2 row instead of retrying this one;
										// ACTION_RETRY later returns it to 2.
										try {
											e2.printStackTrace();

											ContentValues valuesF = new ContentValues();
											valuesF.put("item_state_upload", UPLOAD_STATE_PENDING_BINARY_FAILED);
											contentResolver.update(BriveLinContract.Items.CONTENT_URI, valuesF,
													"item_local_id="
															+ cBinary.getString(cBinary.getColumnIndex("item_local_id"))
															+ " AND item_user_id="
															+ String.valueOf(BriveLinCentral.getInstance().getData().user.userId), null);
										}
										catch (Exception eRetry) {

											// marking as failed went wrong, try once more
											eRetry.printStackTrace();

											ContentValues valuesF = new ContentValues();
											valuesF.put("item_state_upload", UPLOAD_STATE_PENDING_BINARY_FAILED);
											contentResolver.update(BriveLinContract.Items.CONTENT_URI, valuesF,
													"item_local_id="
															+ cBinary.getString(cBinary.getColumnIndex("item_local_id"))
															+ " AND item_user_id="
															+ String.valueOf(BriveLinCentral.getInstance().getData().user.userId), null);
										}
									}
								}

								catch (OutOfMemoryError e3) {

									e3.printStackTrace();
									// Running out of memory while building or sending the request
									// is also caught, and the row is marked 6 after a garbage
									// collection request.
									System.gc();

									ContentValues valuesF = new ContentValues();
									valuesF.put("item_state_upload", UPLOAD_STATE_PENDING_BINARY_FAILED);
									contentResolver.update(BriveLinContract.Items.CONTENT_URI, valuesF,
											"item_local_id="
													+ cBinary.getString(cBinary.getColumnIndex("item_local_id"))
													+ " AND item_user_id="
													+ String.valueOf(BriveLinCentral.getInstance().getData().user.userId), null);

								}

								finally {
									// Closes cBinary on every path through the upload; the else
									// branch closes it when no row was found.
									if (cBinary != null) {
										cBinary.close();
									}
								}
							}
							else if (cBinary != null) {
								cBinary.close();
							}

						}
					}
					finally {

						if (c != null) {
							c.close();
						}
					}

				}

				while (canAutoUpload && bUpload && !BriveLinCentral.isEmptyToken());
				// Both upload fields are reset, so startUploader and startBinaryUploader can
				// create new threads later.
				uploadWorkerBinary = null;
				uploadWorker = null;

				// fire off info that all uploader are finished!
				if (downloadWorker == null) setAutoUploadInfo(null);

				// stop if there are no failed binary uploads left
				Cursor c = contentResolver.query(BriveLinContract.Items.CONTENT_URI, null, "item_state_upload>"
						+ UPLOAD_STATE_PENDING_BINARY_WAITING, null, null);
				// The query counts rows above state 4 for all users, that is states 5 and 6; only
				// when none are left does the service stop itself.
				if (c != null && c.getCount() == 0) {
					c.close();
					stopSelf();
				}
				else if (c != null) {
					c.close();
				}

			}
			else {
				// Without a token the service stops without changing any rows.
				stopSelf();
			}
		}
	}

}
