/*
 * Stand-in for the device's media store (the platform's MediaStore provider, authority "media"),
 * which Robolectric lacks: it lists the image files under a folder as MediaStore.Images rows and
 * opens them; it keeps no thumbnails. Tests register it for "media".
 */
package com.brivelin.stubs.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.Arrays;

public class MediaStoreStandIn extends ContentProvider {

	/**
	 * The folder whose image files (in it and its subfolders) the store lists.
	 */
	public File folder;

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		// _id only grows, as a media store's ids do, so a new file gets a higher id than the rest.
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
				+ " _size INTEGER, mime_type TEXT, datetaken INTEGER, orientation INTEGER, latitude REAL, longitude REAL,"
				+ " bucket_id TEXT, bucket_display_name TEXT, isprivate INTEGER)");
		return true;
	}

	/**
	 * The rows of the files there are now: new files are added, rows of deleted ones dropped.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor rows = db.query("images", new String[] { "_data" }, null, null, null, null, null);
		while (rows.moveToNext()) {
			if (!new File(rows.getString(0)).exists()) db.delete("images", "_data=?", new String[] { rows.getString(0) });
		}
		rows.close();
		if (folder != null) scan(folder);
		// Every URI reads this one images table, thumbnail and video URIs too, while the platform
		// answers each from its own table.
		return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
	}

	private void scan(File dir) {
		File[] files = dir.listFiles();
		if (files == null) return;
		Arrays.sort(files);
		for (File file : files) {
			String type = URLConnection.guessContentTypeFromName(file.getName());
			if (file.isDirectory()) {
				scan(file);
			}
			else if (type != null && type.startsWith("image/")
					&& DatabaseUtils.queryNumEntries(db, "images", "_data=?", new String[] { file.getPath() }) == 0) {
				ContentValues values = new ContentValues();
				values.put("_data", file.getPath());
				values.put("_display_name", file.getName());
				values.put("_size", file.length());
				values.put("mime_type", type);
				values.put("datetaken", file.lastModified());
				// Always 0, while the platform's scanner takes the orientation from the image's
				// EXIF.
				values.put("orientation", 0);
				values.put("bucket_id", String.valueOf(dir.getPath().toLowerCase().hashCode()));
				values.put("bucket_display_name", dir.getName());
				db.insert("images", null, values);
			}
		}
	}

	/**
	 * Opens the file of the image whose id ends the URI (images/media/<id>). It keeps no
	 * thumbnails, whose ids are not the images' ids.
	 */
	@Override
	public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (!uri.getPathSegments().contains("media")) throw new FileNotFoundException(uri.toString());
		Cursor c = db.query("images", new String[] { "_data" }, "_id=?", new String[] { uri.getLastPathSegment() }, null,
				null, null);
		try {
			if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		finally {
			c.close();
		}
	}

	@Override
	public String getType(Uri uri) {
		// Null for every URI, while the platform gives a MIME type such as the item's mime_type.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The platform provider accepts inserts, deletes and updates; here all three throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
