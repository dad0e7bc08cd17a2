/*
 * Runs a background service that watches the device's external image collection, copies metadata
 * for new images into the app's items provider, and starts an upload service when uploads are
 * allowed and rows are waiting. A media change reaches a MediaObserver, which queues one delayed
 * message per burst on a private HandlerThread; that thread runs rescanMedia, which imports images
 * and then calls updateCanAutoUploadAsync. Connectivity broadcasts and preference changes also
 * call updateCanAutoUploadAsync, reading connection flags that the receiver writes into the
 * service's fields. The range of media ids already imported is kept as two stored longs, so later
 * scans only query ids outside that range.
 */
package com.brivelin.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.provider.BriveLinContract;
import com.brivelin.receiver.ConnectivityReceiver;
import com.brivelin.utils.Lists;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * A service that scans photos and upload to photo feed.
 */
@SuppressWarnings("ALL") public class AutoUploadService extends Service {

    /**
     * Message code for a queued scan; its obj is the observer's scan Runnable, which handleMessage
     * runs on the service thread.
     */
    private static final int MSG_ON_CHANGE = 1;

    /**
     * One observer is created for each entry, so adding a URI here adds both an observer and a
     * rescanImagesNow target; importLocalImages builds its own URI list and does not read this
     * array.
     */
    private static final Uri[] IMAGES_CONTENT_URIS = new Uri[] {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    };

    public static final String ACTION_RESCAN_IMAGES
            = "com.brivelin.ACTION_RESCAN_IMAGES";

    /**
     * Filled by registerContentObservers and emptied by unregisterContentObservers.
     */
    private ArrayList<MediaObserver> observers
            = new ArrayList<MediaObserver>(IMAGES_CONTENT_URIS.length);
    /**
     * Bound to serviceThread's looper, so queued scans run one at a time off the main thread.
     */
    private Handler serviceHandler;
    private HandlerThread serviceThread;
    private BroadcastReceiver receiver;
    private ConnectivityManager connectivityManager;

    /**
     * Last state passed to onConnectivityEventReceived; all three start false and are read only by
     * updateCanAutoUploadAsync.
     */
    private boolean isConnected;
    private boolean isWifi;
    private boolean isRoaming;

    /**
     * Kept in a field so onDestroy can pass the same listener instance to unregister.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener;


    /**
     * The steps must stay in this order: the handler needs the started thread's looper, and the
     * observers and receiver need the handler and connectivity manager.
     */
    @SuppressLint("HandlerLeak") @Override public void onCreate() {

        this.connectivityManager
                = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        BriveLinCentral.getInstance().init(this);

        serviceThread = new HandlerThread("BriveLinUploadThread");
        serviceThread.start();

        // Anonymous handler, so it holds the service; the lint warning is suppressed on the
        // method.
        serviceHandler = new Handler(serviceThread.getLooper()) {
            @Override public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_ON_CHANGE: {
                        Runnable scanTask = (Runnable) msg.obj;
                        // Runs the scan synchronously on the service thread, so a long import
                        // delays every later message.
                        scanTask.run();
                        break;
                    }
                    default: {
                        super.handleMessage(msg);
                        break;
                    }
                }
            }
        };

        registerContentObservers();

        // Creating the receiver already runs one upload check, before it is registered for
        // broadcasts.
        receiver = new AutoUploadEventsReceiver();

        registerConnectivityReceiver(receiver);
        registerOnSharedPreferenceChangeListener();

    }

    @Override public IBinder onBind(Intent bind) {
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Posting the rescan keeps it in order with the scans already queued on the service
            // thread.
            if (ACTION_RESCAN_IMAGES.equals(action)) {
                serviceHandler.post(new Runnable() {
                    @Override public void run() {
                        rescanImagesNow();
                    }
                });
            }
        }
        // A sticky service can be restarted with a null intent, which is why the intent is
        // null-checked above.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        unregisterContentObservers();
        // Quitting the looper drops queued scans that have not started yet.
        serviceThread.getLooper().quit();
        unregisterOnSharedPreferenceChangeListener();
        // The receiver was registered on the application context, so it must be unregistered there
        // too.
        getApplicationContext().unregisterReceiver(receiver);
    }

    /**
     * Register content observers for image resources. As content
     * has been changed, a message is posted on service's handler with a
     * delay, so that a burst of changes results in a single import.
     */
    private void registerContentObservers() {

        // create media observers for all resources
        for (Uri uri : IMAGES_CONTENT_URIS) {
            // Passing serviceHandler makes the system deliver onChange on the service thread.
            MediaObserver observer = new MediaObserver(uri, serviceHandler);
            observers.add(observer);
        }

        // register observers
        ContentResolver resolver = getContentResolver();
        for (MediaObserver o : observers) {
            // The true flag also reports changes to individual image URIs below the collection
            // URI.
            resolver.registerContentObserver(o.uri, true, o);
        }
    }

    private void unregisterContentObservers() {
        ContentResolver resolver = getContentResolver();
        for (MediaObserver o : observers) {
            resolver.unregisterContentObserver(o);
        }
        observers.clear();
    }

    /**
     * Fires change notifications instead of importing directly, so an explicit rescan goes through
     * the same one-second coalescing in MediaObserver.onChange.
     */
    private void rescanImagesNow() {
        ContentResolver resolver = getContentResolver();
        for (Uri uri : IMAGES_CONTENT_URIS) {
            resolver.notifyChange(uri, null);
        }
    }

    /**
     * Imports new local images after a media change and checks
     * whether an upload can be started.
     */
    private void rescanMedia(Uri mediaUri) {
        importLocalImages(AutoUploadService.this);
        updateCanAutoUploadAsync();
    }

    /**
     * Returns true when startService found the service component, false when it returned null.
     */
    public static boolean startFrom(Context context) {
        Intent intent = new Intent(context, AutoUploadService.class);
        return context.startService(intent) != null;
    }

    public static boolean stopFrom(Context context) {
        Intent intent = new Intent(context, AutoUploadService.class);
        return context.stopService(intent);
    }


    /**
     * Checks user upload preferences and connectivity state and starts
     * the upload when there are items waiting for upload.
     */
    public void updateCanAutoUploadAsync() {
        // The check runs on whichever thread calls it; it returns at once when photo upload is
        // turned off.
        if (!BriveLinCentral.isPhotoUploadEnabled()) return;

        boolean wifiOnly = BriveLinCentral.getAutoUploadOnlyOnWiFi();
        boolean roamingOn = BriveLinCentral.getAutoUploadAlsoWhenRoaming();

        boolean canUpload = true;

        // Each flag can only clear canUpload: for example, with wifiOnly true on a mobile network
        // isWifi is false, so the upload is blocked; with roamingOn false while roaming, it is
        // blocked too.
        canUpload &= isConnected;
        canUpload &= wifiOnly ? isWifi : true;
        canUpload &= roamingOn ? true : !isRoaming;

        // the active network must actually be connected
        if (connectivityManager.getActiveNetworkInfo() == null
                || !connectivityManager.getActiveNetworkInfo().isConnected()) {
            // Checked against the live network as well as the cached flags, since the flags can
            // lag behind the actual state.
            canUpload = false;
        }

        // no access token
        canUpload &= !BriveLinCentral.isEmptyToken();

        if (canUpload) {

            ContentResolver resolver = getContentResolver();
            String[] PROJECTION = new String[] { "_id" };
            // Any non-zero upload state counts as waiting, so one such row is enough to start an
            // upload.
            String SELECTION = "item_state_upload!=0";

            Cursor cursorUploadData = resolver
                    .query(BriveLinContract.Items.CONTENT_URI, PROJECTION, SELECTION, null, null);
            try {

                // Only the row count is used; no row is read.
                if (cursorUploadData != null && cursorUploadData.getCount() > 0) {

                    // setPackage restricts this implicit action to a service inside this app.
                    Intent uploadIntent = new Intent("com.brivelin.ACTION_UPLOAD").setPackage(getPackageName());
                    startService(uploadIntent);

                }

            } finally {
                if (cursorUploadData != null) {
                    cursorUploadData.close();
                }
            }

        }

    }

    private void registerConnectivityReceiver(BroadcastReceiver receiver) {

        // Get an intent filter with actions in it.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        getApplicationContext().registerReceiver(receiver, intentFilter);
    }

    private void registerOnSharedPreferenceChangeListener() {

        // The same preferences object is fetched again on unregister; the listener field ties both
        // calls together.
        SharedPreferences prefs = BriveLinCentral.getPreferences();

        prefsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences
                    ,
                    String s) {
                // Any key change triggers a fresh check, including keys unrelated to uploading.
                updateCanAutoUploadAsync();
            }
        };

        prefs.registerOnSharedPreferenceChangeListener(prefsChangeListener);
    }

    private void unregisterOnSharedPreferenceChangeListener() {

        SharedPreferences prefs = BriveLinCentral.getPreferences();

        prefs.unregisterOnSharedPreferenceChangeListener(prefsChangeListener);
    }

    private class MediaObserver extends ContentObserver {
        private final Uri uri;
        /**
         * The same Runnable instance is used for every change, so hasMessages can find a scan this
         * observer already queued.
         */
        private Runnable scanRunnable;

        public MediaObserver(Uri uri, Handler handler) {
            super(handler);
            this.uri = uri;
            scanRunnable = new Runnable() {
                @Override public void run() {
                    rescanMedia(MediaObserver.this.uri);
                }
            };
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Locks on the observer so the check and the send happen together for this observer.
            synchronized (this) {
                // Coalesces bursts: five changes within one second queue a single scan; once that
                // message is taken off the queue, a new change queues another one.
                if (!serviceHandler.hasMessages(MSG_ON_CHANGE, scanRunnable)) {
                    Message msg = serviceHandler.obtainMessage(MSG_ON_CHANGE, scanRunnable);
                    serviceHandler.sendMessageDelayed(msg, 1000);
                }
            }
        }
    }

    private class AutoUploadEventsReceiver extends ConnectivityReceiver {

        /**
         * Calls updateValues with the service as context, then runs the first upload check.
         */
        public AutoUploadEventsReceiver() {

            updateValues(AutoUploadService.this);

            updateCanAutoUploadAsync();

        }

        @Override public void onConnectivityEventReceived(boolean isConnected, boolean isWifi
                ,
                boolean isRoaming) {
            // Stores the reported state for later checks, including those caused by preference or
            // media changes.
            AutoUploadService.this.isConnected = isConnected;
            AutoUploadService.this.isWifi = isWifi;
            AutoUploadService.this.isRoaming = isRoaming;

            updateCanAutoUploadAsync();

        }
    }

    /**
     * Builds the column projection shared by the per-URI import; only the external image
     * collection is queried.
     */
    public void importLocalImages(Context context) {

        Uri externalContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // values that we will get
        String[] VALUES = new String[] { MediaStore.Images.ImageColumns._ID
                , MediaStore.Images.ImageColumns.DATA
                , MediaStore.Images.ImageColumns.BUCKET_ID
                , MediaStore.Images.ImageColumns.DISPLAY_NAME
                , MediaStore.Images.ImageColumns.DATE_TAKEN
                , MediaStore.Images.ImageColumns.MIME_TYPE
                , MediaStore.Images.ImageColumns.ORIENTATION
                , MediaStore.Images.ImageColumns.LATITUDE
                , MediaStore.Images.ImageColumns.LONGITUDE
                , MediaStore.Images.ImageColumns.SIZE
        };

        Uri[] contentUris = { externalContentUri };

        for (Uri contentUri : contentUris) {

            importLocalImagesForUri(context, contentUri, VALUES);

        }

    }

    private void importLocalImagesForUri(Context context
            ,
            Uri contentUri
            ,
            String[] values) {
        // Number of rows read since the last batch commit
        int totalNewImages = 0;
        // Counts rows read since the last batch commit; it is also checked after the try block to
        // decide on a final upload check.
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = null;
        try {

            // Define 'where' part of query.

            long maxId = BriveLinCentral.getLong("max_local_id", Long.MIN_VALUE);
            // The defaults make the first scan match every id, since any _id is greater than
            // Long.MIN_VALUE; later scans skip ids inside the stored [min, max] range.
            long minId = BriveLinCentral.getLong("min_local_id", Long.MAX_VALUE);

            // Excludes rows marked private and queries only ids above the stored maximum or below
            // the stored minimum.
            String selection = "(isprivate=0 OR isprivate IS NULL ) AND ( _id > " + maxId
                    + " OR _id < " + minId + " ) ";

            // Specify the sort order
            String sortOrder = MediaStore.Images.ImageColumns._ID + " DESC";

            // Newest media ids come first.
            cursor = resolver.query(contentUri, values, selection, null, sortOrder);

            ArrayList<ContentProviderOperation> operationList;

            // Use ContentProviderOperation to batch operations
            if (cursor != null && cursor.isBeforeFirst()) {

                operationList = Lists.newArrayList();

                // Every inserted row gets the current user's id as both owner and user.
                long userId = BriveLinCentral.getInstance().getData().user.userId;

                GregorianCalendar cal = new GregorianCalendar();

                // The loop also stops as soon as the access token becomes empty, and then the
                // final commit below is skipped.
                while (cursor.moveToNext() && !BriveLinCentral.isEmptyToken()) {

                    try {

                        String data = cursor.getString(cursor
                                .getColumnIndex(MediaStore.MediaColumns.DATA));
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Only the bounds are decoded, so the width and height come without
                        // loading the pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(data, options);

                        long width = options.outWidth;
                        long height = options.outHeight;

                        long dateTaken
                                = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));

                        // A missing, zero or future date is replaced by the current time, so every
                        // row gets a usable created time and year-month.
                        if (dateTaken <= 0 || dateTaken > System.currentTimeMillis()) {//non valid date taken
                            dateTaken = System.currentTimeMillis();
                        }

                        cal.setTimeInMillis(dateTaken);

                        String caption = cursor.getString(cursor
                                .getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));

                        String type = cursor
                                .getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));

                        // The whole file is read to build a SHA-1 fingerprint, hex-encoded and
                        // tagged with algorithm "1".
                        File imageFile = new File(data);

                        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(
                                imageFile));

                        // create sha1 hash of the original file
                        String fingerprintHex = new String(Hex.encodeHex(DigestUtils.sha1(bis)));

                        bis.close();

                        // name of the folder holding the file
                        File folder = imageFile.getParentFile();
                        // Only the name of the parent folder is stored, not its path.
                        String localFolder = folder.getName();

                        // New rows start in the pending-meta upload state; item_yearmonth is year
                        // times 100 plus Calendar's zero-based month, so January adds 0 and
                        // December adds 11.
                        final ContentProviderOperation.Builder builder = ContentProviderOperation
                                .newInsert(BriveLinContract.Items.CONTENT_URI)
                                .withYieldAllowed(true)
                                .withValue("item_owner_id", userId)
                                .withValue("item_user_id", userId)
                                .withValue("item_created", dateTaken)
                                .withValue("item_modified", dateTaken)
                                .withValue("item_uploaded", dateTaken)
                                .withValue("item_width", width)
                                .withValue("item_height", height)
                                .withValue("item_type", "image")
                                .withValue("item_content_type", type)
                                .withValue("item_caption", caption)
                                .withValue("item_size", cursor.getLong(cursor
                                        .getColumnIndex(MediaStore.MediaColumns.SIZE)))
                                .withValue("item_local_id"
                                        ,
                                        cursor.getLong(cursor
                                                .getColumnIndex(MediaStore.MediaColumns._ID)))
                                .withValue("item_local_folder", localFolder)
                                .withValue("item_local_fingerprint"
                                        ,
                                        fingerprintHex)
                                .withValue("item_local_fingerprint_algorithm", "1")
                                .withValue("item_local_path", data)
                                .withValue("item_state_upload", SyncStorageService.UPLOAD_STATE_PENDING_META)
                                .withValue("item_yearmonth"
                                        ,
                                        cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH));

                        // An operation is added only if every step above succeeded for this row.
                        operationList.add(builder.build());

                    } catch (final Exception e) {
                        // Skip that image.
                        e.printStackTrace();

                    } catch (OutOfMemoryError error) {
                        // Catching the error lets the scan go on with the next image instead of
                        // ending.
                        error.printStackTrace();
                    }

                    // Commit images in smaller batches.
                    if (totalNewImages > 30) {
                        // The counter is checked before it is incremented, so the 32nd row read
                        // causes the first commit of up to 32 operations, and each later commit
                        // happens after 31 more rows.
                        try {

                            resolver.applyBatch("com.brivelin", operationList);
                            resolver.notifyChange(BriveLinContract.Items.CONTENT_URI_UPDATE, null
                                    ,
                                    false);
                            // Each batch commit also checks for upload, so large imports can start
                            // uploading before the scan ends.
                            updateCanAutoUploadAsync();

                        } catch (final RemoteException e) {
                            // The wrapped exception is caught by the outer handler, which prints
                            // it; the stored id range is then not updated.
                            throw new RuntimeException("Problem applying batch operation", e);
                        } catch (final OperationApplicationException e) {
                            throw new RuntimeException("Problem applying batch operation", e);
                        }

                        // Cleared only after a successful apply, so no operation is applied twice.
                        operationList.clear();
                        totalNewImages = 0;
                    }

                    // Counts every row read, including rows skipped by an exception.
                    totalNewImages++;
                }

                // Commit the remaining operations and remember the range of imported local ids.
                if (!BriveLinCentral.isEmptyToken()) {
                    try {

                        // Applies whatever is left, which may be an empty list.
                        resolver.applyBatch("com.brivelin", operationList);
                        resolver.notifyChange(BriveLinContract.Items.CONTENT_URI_UPDATE, null
                                ,
                                false);

                    } catch (final RemoteException e) {
                        throw new RuntimeException("Problem applying batch operation", e);
                    } catch (final OperationApplicationException e) {
                        throw new RuntimeException("Problem applying batch operation", e);
                    }

                    // The aggregate covers the whole items table, not only the rows inserted by
                    // this scan.
                    String[] newMaxMinIdProjection = {
                            "MAX(item_local_id) AS maxValue, MIN(item_local_id) AS minValue"
                    };

                    Cursor cursorMax = null;
                    try {

                        cursorMax = resolver.query(BriveLinContract.Items.CONTENT_URI
                                ,
                                newMaxMinIdProjection, null, null, null);

                        if (cursorMax != null && cursorMax.moveToFirst()) {

                            // The stored range only widens: a lower maximum or a higher minimum
                            // from the table is ignored.
                            if (maxId < cursorMax.getLong(0)) {
                                maxId = cursorMax.getLong(0);
                            }

                            BriveLinCentral.putLong("max_local_id", maxId);

                            if (minId > cursorMax.getLong(1)) {
                                minId = cursorMax.getLong(1);
                            }

                            BriveLinCentral.putLong("min_local_id", minId);
                        }

                    } finally {
                        if (cursorMax != null) {
                            cursorMax.close();
                        }
                    }

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Also true after an exception stopped the scan, so one more upload check runs for the
        // rows read.
        if (totalNewImages > 0) {

            updateCanAutoUploadAsync();

        }

    }

}
