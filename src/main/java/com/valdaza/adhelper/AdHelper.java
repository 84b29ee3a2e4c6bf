package com.valdaza.adhelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Static checks made before requesting an AdMob ad, plus the image download used for in-app
 * banners.
 */
public class AdHelper {
	
	public static final String HOSTS = "/etc/hosts";
	private static final String TAG = "AdHelper";
	
	/**
	 * Checks if device is connected to a network via 3g, wifi, or other means
	 * 
	 * @param context The {@link Context} used to get the {@link ConnectivityManager}
	 * @return True if device is connected to network
	 */
	public static boolean isConnectedToNetwork(Context context) {
		// Reports true if any network reports CONNECTED, whatever its type.
		boolean anythingConnected = false;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo[] = cm.getAllNetworkInfo();

		for (NetworkInfo currNetworkInfo : netInfo) {
			if (currNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
				anythingConnected = true;
			}
		}

		return anythingConnected;
	}

	/**
	 * Gets the bitmap specified from the url
	 * 
	 * @param url The url of the image
	 * @return Bitmap The bitmap for the specified url, or null on error
	 */
	public static Bitmap getImageBitmap(String url) {
		// Blocking network call. It returns null on an I/O error and also when the data cannot be
		// decoded as an image.
		Bitmap bm = null;
		try {
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
		} catch (IOException e) {
			Log.e(TAG, "Error getting bitmap", e);
		}
		return bm;
	}
	
	/**
	 * Any hosts line that contains "admob" counts as blocked, including commented-out lines. A
	 * missing or unreadable file counts as not blocked.
	 */
	public static boolean isAdmobBlocked() {
		boolean isBlocked = false;
		
		try {

			BufferedReader br = new BufferedReader(new FileReader(HOSTS), 256);
			String line;
			while ((line = br.readLine()) != null) {
				if (line.contains("admob")) {
					isBlocked = true;
					break;
				}
			}

			br.close();
		} catch (FileNotFoundException fnf) {
			Log.d(TAG, HOSTS + " does not exist");
		} catch (IOException e) {
			Log.d(TAG, "Error reading " + HOSTS);
		}
		
		return isBlocked;
	}
	
	/**
	 * The hosts check runs before the connectivity check, and only the first failing reason is
	 * logged.
	 */
	public static boolean isAdmobAvailable(Context context) {
		boolean available = false;
		
		if (isAdmobBlocked()) {
			Log.i(TAG, "Ads are blocked via hosts file.");
		} else if (!isConnectedToNetwork(context)) {
			Log.i(TAG, "No connection detected. Can't load ad.");
		} else {
			available = true;
		}
		
		return available;
	}

}
