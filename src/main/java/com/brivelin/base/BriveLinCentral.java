/*
 * Process-wide store over the private "brivelin" SharedPreferences. The whole Skeleton is kept
 * there as JSON and mirrored in a static field, alongside lookups for services, the current device
 * and labels, typed preference accessors, and a profile picture cached after a background
 * download. The singleton instance holds no state of its own; every field is static. init must run
 * first, since every accessor reads mSettings or mEditor. The setters and lookups on data.user
 * also need a Skeleton already loaded by setData or getData.
 */
package com.brivelin.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.brivelin.model.Device;
import com.brivelin.model.Label;
import com.brivelin.model.Service;
import com.brivelin.model.Skeleton;
import com.brivelin.model.Storage;
import com.brivelin.model.User;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

public class BriveLinCentral {
	private static SharedPreferences mSettings;
	/**
	 * One editor is shared by all put methods, and each put commits synchronously on the calling
	 * thread.
	 */
	private static SharedPreferences.Editor mEditor;
	private static PackageManager mPM;
	private static Skeleton data;
	private static Bitmap bitmapDefault = null;
	private static Bitmap profileBitmap = null;
	/**
	 * -1 means not yet resolved; getMySourceId fills it and removeData resets it.
	 */
	private static long myDeviceID = -1;
	public static String myClientID = "";
	
	/**
	 * Created on the first getInstance call, with thread-safe lazy initialization from class
	 * loading.
	 */
	private static class BriveLinCentralHolder {
		private final static BriveLinCentral instance = new BriveLinCentral();
	}
	
	private BriveLinCentral() {}
	
	public static BriveLinCentral getInstance() {
		return BriveLinCentralHolder.instance;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	public void init(Context context) {
		mSettings = context.getSharedPreferences("brivelin", Context.MODE_PRIVATE);
		mEditor = mSettings.edit();
		mPM = context.getPackageManager();
		myClientID = getUID(context);
	}
	
	public void setData(Skeleton skeleton) {
		data = skeleton;
		saveData();
	}	
	
	/**
	 * Rereads the stored JSON on every call, discarding unsaved in-memory edits. When the stored
	 * value is "none" or missing, data is left as it was, which is null after removeData.
	 */
	public Skeleton getData() {
		restoreData();
		
		return data;
	}
	
	public static Bitmap getBitmapDefault()
	{
		return bitmapDefault;
	}
	
	public static void setBitmapDefault(Bitmap bitmap)
	{
		bitmapDefault = bitmap;
	}
	
	/**
	 * Returns the cached picture and also sets it on the view. On a cache miss it starts a
	 * download and returns null at once; DoImagesTask fills the view later. Nothing is started
	 * when the service is absent or not valid.
	 */
	public static Bitmap getProfileBitmapDefault(ImageView image)
	{
		if(profileBitmap == null)
		{
			Service oFacebook =  BriveLinCentral.getInstance().getService("facebook");
			if(oFacebook != null && oFacebook.valid == true)
			{
				// The Graph address is the setting "graph_base_url", so runs can point it at this machine.
				String url = String.format(getString("graph_base_url", "https://graph.facebook.com/")
						+ "%1$s/picture?type=large&width=200&height=200", oFacebook.serviceUserId);
				// The URL reaches the background task through the view's tag, and the base must
				// end in a slash: base b and user ID 42 give b +
				// "42/picture?type=large&width=200&height=200".
				image.setTag(url);
				new DoImagesTask().execute(image);
			}
		}
		else
			image.setImageBitmap(profileBitmap);
		return profileBitmap;
	}

	static class DoImagesTask extends AsyncTask<ImageView, Void, Bitmap> {
		ImageView imageView = null;
	    @Override
	    protected Bitmap doInBackground(ImageView... imageViews) {
	        this.imageView = imageViews[0];
	        return download_Image((String)imageView.getTag());
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) {
	        if(result != null)
	        {
	        	// Kept, so the next call shows it without another download.
	        	profileBitmap = result;
	        	imageView.setImageBitmap(result);
	        }
	    }

	    /**
	     * Any exception or OutOfMemoryError yields null, so onPostExecute leaves both the view and
	     * the cache untouched.
	     */
	    private Bitmap download_Image(String url) {
	    	Bitmap bm = null;
	        try {
	            URL aURL = new URL(url);
	            URLConnection conn = aURL.openConnection();
	            InputStream is = conn.getInputStream();
	            bm = BitmapFactory.decodeStream(is);
	            is.close();
	        } catch (Exception e) {
	        	bm = null;
	            e.printStackTrace();
	        }catch(OutOfMemoryError e) {
	        	bm = null;
	            e.printStackTrace();
	        }
	        return bm;
	    }
	}
	
	/**
	 * Needs data loaded; the whole Skeleton is re-serialized on each set.
	 */
	public void setUser(User user) {
		data.user = user;
		saveData();
	}
	
	public void setStorage(Storage storage) {		
		data.storage = storage;
		saveData();
	}
	
	public void setLabels(List<Label> labels) {
		data.user.labels = labels;
		saveData();
	}
	
	/**
	 * Returns the first service whose name matches exactly, case-sensitive, or null.
	 */
	public Service getService(String keyword) {
		for(int i=0; i<data.user.services.size(); i++)
		{
			if(data.user.services.get(i).serviceName.equals(keyword))
			{
				return data.user.services.get(i);
			}
		}
		return null;
	}	
	
	/**
	 * Returns an empty string if the package is not found.
	 */
	public static String getCurrentVersionName() {
		String versionName = "";
		
		try {
			PackageInfo packageInfo = mPM.getPackageInfo("com.brivelin", 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionName;
	}
	
	/**
	 * No match leaves -1, and the scan repeats on the next call. A found ID survives later setData
	 * calls until removeData.
	 */
	public static long getMySourceId() {
		if(myDeviceID == -1) {
			
			List<Device> mDevices = data.user.devices;
			
			for(int i = 0 ; i < mDevices.size() ; i++) {
				if(mDevices.get(i).clientId.equalsIgnoreCase(myClientID)) {
					myDeviceID = mDevices.get(i).deviceId;
					break;
				}
			}
		}
		
		return myDeviceID;
	}
	
	public static long getIdLabelByName(String name) {
		List<Label> mLabels = data.user.labels;
		long myLabelId = -1;
		
		for(int i = 0 ; i < mLabels.size() ; i++) {
			// Matches ignoring case, so "Trips" finds label "trips"; the first match wins, and -1
			// means none.
			if(mLabels.get(i).label.toLowerCase(Locale.ENGLISH).equalsIgnoreCase(name.toLowerCase(Locale.ENGLISH))) {
				myLabelId = mLabels.get(i).id;
				break;
			}
		}
		
		return myLabelId;		
	}
	
	public static String getUID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public static String getModel() {
		return Build.MODEL;
	}
	
	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}
	
	public static SharedPreferences getPreferences() {
		return mSettings;
	}
	
	/**
	 * The whole Skeleton is one JSON string under brivelin_data_v2; "none" marks the absent
	 * state.
	 */
	private static void saveData() {
		putString("brivelin_data_v2", new Gson().toJson(data));
	}

	public static boolean restoreData() {
		
		if (!isEmptyToken()) {
			data = new Gson().fromJson(getString( "brivelin_data_v2", "none"), Skeleton.class);
			return true;
		}	
		else
			return false;
	}
	
	/**
	 * Writes "none" instead of deleting the key, which isEmptyToken treats the same as absent.
	 */
	public static void removeData() {
		putString("brivelin_data_v2", "none");
		data = null;
		bitmapDefault = null;
		profileBitmap = null;
		myDeviceID = -1;
	}	
	
	/**
	 * Tests only the stored Skeleton string, not its accessToken field.
	 */
	public static boolean isEmptyToken() {
		return getString( "brivelin_data_v2", "none").equals("none");
	}
	
	/**
	 * Gallery sync defaults to on, while the Wi-Fi-only and roaming settings default to off.
	 */
	public static boolean isPhotoUploadEnabled() {
		return getBoolean("sync_gallery", true);
	}
	
	public static void setAutoUploadPhotos(boolean value) {
		putBoolean("sync_gallery", value);
	}
	
	public static void setAutoUploadOnlyOnWiFi(boolean value) {
		putBoolean("sync_with_only_wifi", value);
	}
	
	public static boolean getAutoUploadOnlyOnWiFi() {
		return getBoolean("sync_with_only_wifi", false);
	}
	
	public static void setAutoUploadAlsoWhenRoaming(boolean value) {
		putBoolean("sync_when_roaming", value);
	}
	
	public static boolean getAutoUploadAlsoWhenRoaming() {
		return getBoolean("sync_when_roaming", false);
	}
	
	// define generic methods
	public static String getString(String key, String defaultValue) {
		return mSettings.getString(key, defaultValue);		
	}
	
	public static void putString(String key, String value) {
		mEditor.putString(key, value);		
		mEditor.commit();
	}
	
	public static Integer getInt(String key, int defaultValue) {
		return mSettings.getInt(key, defaultValue);
	}
	
	public static void putInt(String key, int value) {
		mEditor.putInt(key, value);
		mEditor.commit();
	}
	
	public static long getLong(String key, long defaultValue) {
		return mSettings.getLong(key, defaultValue);
	}
	
	/**
	 * The value is stored as text; a non-numeric string makes Long.valueOf throw
	 * NumberFormatException.
	 */
	public static long getLongFromString(String key, long defaultValue) {
		return Long.valueOf(mSettings.getString(key, String.valueOf(defaultValue)));
	}
	
	public static void putLong(String key, long value) {
		mEditor.putLong(key, value);
		mEditor.commit();
	}
	
	public static boolean getBoolean(String key, boolean defaultValue) {
		return mSettings.getBoolean(key, defaultValue);
	}
	
	public static void putBoolean(String key, boolean value) {
		mEditor.putBoolean(key, value);
		mEditor.commit();
	}	
}
