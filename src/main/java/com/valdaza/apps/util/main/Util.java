/*
 * Static helpers for an Android app: file and storage checks, finding and launching packages,
 * image download, listing assets and copying them into private app files, toasts from any thread,
 * short number text, the version label, and intents for social pages, mail and the store page.
 * Many helpers catch failures and return null or false instead of throwing. The Twitter and mail
 * helpers let startActivity exceptions reach the caller. Two nested classes handle clipboard
 * copying across API levels and .nomedia marker files.
 */
package com.valdaza.apps.util.main;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

public class Util {
	
	private static final String TAG = Util.class.getName();
	
	public static final String VALDAZA_APPS_EMAIL = "studio@mail.example";
	public static final String FACEBOOK_PACKAGENAME = "com.facebook.katana";
	public static final String VALDAZA_APPS_FACEBOOK_PAGE = "fb://page/000000000000000";
	public static final String VALDAZA_APPS_FACEBOOK_URL = "http://www.facebook.com/ExampleStudio";
	public static final String VALDAZA_APPS_TWITTER_URL = "https://twitter.com/#!/ExampleStudio";
	public static final String VALDAZA16_TWITTER_URL = "https://twitter.com/#!/exampledev";
	/**
	 * roundNumber picks a suffix by its recursion depth: index 0 for thousands, up to index 3 for
	 * trillions.
	 */
	private static final char[] ROUNDING_CHARS = {'k', 'm', 'b', 't'};

	/** Returns true if SD card is present and communicable, false if otherwise */
	public static boolean isSdPresent() {
		// Only the fully mounted read-write state counts; a read-only mount returns false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/** Returns true if the file exists in the given directory. */
	public static boolean fileExists(String directory, String fileName) { 
		File f = new File(directory, fileName);
		return f.exists();
	}
	
	/** Returns true if file exists */
	public static boolean fileExists(String filename) {
		return new File(filename).exists();
	}
	
	public static boolean isPackageInstalled(Context context, String packageName) {
		return isPackageInstalled(context.getPackageManager(), packageName);
	}
	
	public static boolean isPackageInstalled(PackageManager pm, String packageName) {
		boolean installed = false;
		try {
			// Flags 0 asks for no extra details. An unknown package raises NameNotFoundException,
			// which is reported as false.
			installed = pm.getPackageInfo(packageName, 0) != null;
		} catch (NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}
	
	public static Bitmap getBitmapFromURL(String src) {
		// Downloads on the calling thread. Returns null if an IOException occurs or the stream
		// cannot be decoded.
		Bitmap bm = null;
		try {
			URL url = new URL(src);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream in = conn.getInputStream();
			bm = BitmapFactory.decodeStream(in);
		} catch (IOException ie) {
			ie.printStackTrace();
		}
		return bm;
	}
	
	public static Drawable loadImageFromURL(String url, String src_name){
		// Any exception while fetching or decoding is swallowed, and null is returned.
		Drawable d = null;
		try {
			InputStream is = (InputStream) new URL(url).getContent();
			d = Drawable.createFromStream(is, src_name);
		} catch (Exception e) {}
		return d;
	}
	
	public static boolean launchApplication(Context context, String packageName) {
		Intent intent = null;
		boolean launched = false;
		try {
			// Null comes back when the package has no launcher entry, and any exception here is
			// treated the same way. The method returns true only after startActivity succeeds.
			intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		} catch (Exception e) {
			intent = null;
		}
		if (intent != null) {
			try {
				context.startActivity(intent);
				launched = true;
			} catch (ActivityNotFoundException e) {
			}
		}
		return launched;
	}
	
	public static String[] getAssets(Context context) {
		return getAssets(context, null);
	}
	
	public static String[] getAssets(Context context, String directory) {
		// A null directory means the asset root. The result is null if listing fails.
		if (directory == null)
			directory = "";
		String[] assets = null;
		try {
			assets = context.getAssets().list(directory);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return assets;
	}
	
	public static boolean transferAsset(Context context, String filename) {
		return transferAsset(context, filename, filename);
	}
	
	/**
	 * Replaces any existing copy in the app files directory, then copies the asset, private to the
	 * app, read by read to its end.
	 */
	public static boolean transferAsset(Context context, String assetName, String filename) {
		Log.i(TAG, "Started copying: "+assetName);
		File filesDir = context.getFilesDir();
		File filename_f = new File(filesDir, filename);
		// Creates the files directory when it is missing; otherwise deletes any existing file with
		// the target name before copying.
		if (!filesDir.exists()) {
			filesDir.mkdirs();
		} else if (filename_f.exists()) {
			Log.i(TAG, "Deleting old : "+filename);
			filename_f.delete();
		}
		// Stays true unless opening, reading or writing throws an IOException.
		boolean success = true;
		try {
			AssetManager am = context.getResources().getAssets();
			InputStream is = am.open(assetName);
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			byte[] buffer = new byte[8192];
			int read;
			// Copies in 8192-byte reads until read returns -1. For example, a 20000-byte asset
			// arrives as 8192, 8192 and 3616 bytes.
			while ((read = is.read(buffer)) != -1)
				fos.write(buffer, 0, read);
			is.close();
			fos.close();
			Log.i(TAG, "Transfered: "+assetName);
		} catch (IOException e) {
			Log.e(TAG, "Error writing: "+assetName);
			success = false;
		}
		return success;
	}
	
	public static void showToast(Handler handler, final Context context, final String text, final int duration) {
		// Called off the main thread, the toast is posted to the handler; on the main thread, or
		// with a null handler, it is shown directly.
		if (handler != null && Looper.getMainLooper() != Looper.myLooper()) {
			// Context, text and duration are final so the posted Runnable can capture them.
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(context, text, duration).show();
				}
			});
		} else {
			Toast.makeText(context, text, duration).show();
		}
	}
	
	public static void showShortToast(Handler handler, Context ctx, String text) {
		showToast(handler, ctx, text, Toast.LENGTH_SHORT);
	}
	
	public static void showLongToast(Handler handler, Context ctx, String text) {
		showToast(handler, ctx, text, Toast.LENGTH_LONG);
	}
	
	public static void showShortToast(Context ctx, String text) {
		showToast(null, ctx, text, Toast.LENGTH_SHORT);
	}
	
	public static void showLongToast(Context ctx, String text) {
		showToast(null, ctx, text, Toast.LENGTH_LONG);
	}
	
	public static String roundNumber(double n) {
		return roundNumber(n, 0);
	}
	
	/**
	 * Values below 1000 print as truncated ints. Larger values are divided by 1000 with one
	 * decimal kept, and the method recurses with the next suffix while the result is still 1000 or
	 * more. For example, 1234567 becomes 1234.5, which recurses as 1.2 at index 1 and gives
	 * "1.2m".
	 */
	public static String roundNumber(double n, int iteration) {
		String result;
		if (n < 1e3) {
			result = String.valueOf((int) n);
		} else {
			// Integer-divides the whole part by 100, then divides by 10.0, which truncates instead
			// of rounding: 12399 gives 12.3 and 1500 gives 1.5.
			double i =  ((long) n / 100) / 10.0;
			// True when the tenths digit is zero, as with 25.0 from 25000.
			boolean isRound = (i * 10) %10 == 0;
			if (i < 1e3) {
				// A decimal is shown only for values below 10 with a nonzero tenths digit. So 1500
				// gives "1.5k", 12300 gives "12k" and 25000 gives "25k".
				result = ""
						+ (((i > 99.9d || isRound || (!isRound && i > 9.99d))? 
								(Object) ((int) i * 10 / 10) : (Object) i) + "" + ROUNDING_CHARS[iteration]);
			} else {
				// i is already in thousands, so passing it divides by 1000 again under the next
				// suffix.
				result = "" + roundNumber(i, iteration+1);
			}
		}
		return result;
	}
	
	public static String getVersionName(Context context) {
		String version = null;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Uses the version code as text when no version name is set. Returns null if the app's
			// own package cannot be found.
			if (pi.versionName != null)
				version = pi.versionName;
			else
				version = String.valueOf(pi.versionCode);
		} catch (NameNotFoundException e) {
			version = null;
		}
		return version;
	}

	public static void likeValdaZaAppsFacebookPage(Context context) {
		// If the Facebook app is installed, the page first opens through its fb scheme and the
		// method returns on success. Otherwise, or if that fails, the web address is opened.
		if(isPackageInstalled(context, FACEBOOK_PACKAGENAME)) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(VALDAZA_APPS_FACEBOOK_PAGE)));
				return;
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "Failed opening Facebook to "+VALDAZA_APPS_FACEBOOK_PAGE);
			}
		}
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(VALDAZA_APPS_FACEBOOK_URL)));
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "Failed opening Facebook to "+VALDAZA_APPS_FACEBOOK_URL);
		}
	}

	public static void followValdazaAppsOnTwitter(Context context) {
		// Nothing is caught, so an ActivityNotFoundException reaches the caller when no app
		// handles the link.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(VALDAZA_APPS_TWITTER_URL)));
	}

	public static void followValdaZa16OnTwitter(Context context) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(VALDAZA16_TWITTER_URL)));
	}

	public static void sendMail(Context context, String[] address,
									   String subject, String message, File attachment) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, address);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(Intent.EXTRA_TEXT, message);
		if (attachment != null) {
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
		}
		
		final PackageManager pm = context.getPackageManager();
		// Lists the activities that accept this send intent, so one package can be dropped before
		// deciding whether to use the chooser.
		final List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);
		Iterator<ResolveInfo> it = matches.iterator();
		while (it.hasNext()) {
			// Removes only the first match from that package, then stops iterating.
			if (it.next().activityInfo.packageName.equals("com.google.android.apps.docs")) {
				it.remove();
				break;
			}
		}
		// Skip the chooser when only one mail app is left
		if (matches.size() == 1)
			emailIntent.setPackage(matches.get(0).activityInfo.packageName);
		context.startActivity(emailIntent);
	}

	public static void rateAppOnGooglePlay(Context context) {
		try {
			// Builds a market URI from this app's own package name. Any failure is only logged.
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id="+context.getPackageName())));
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "Failed opening Google Play", e);
		} catch (Exception e) {
			Log.e(TAG, "Failed opening Google Play", e);
		}
	}
	
	/**
	 * Copies plain text through the clipboard API that fits the running platform: the text-based
	 * service before Honeycomb, and a ClipData clip from Honeycomb on.
	 */
	@SuppressWarnings("deprecation")
	public static class ClipboardManager {
		
		private Context mContext;
		
		public ClipboardManager(Context context) {
			mContext = context;
		}
		
		public void copy(String text) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				android.text.ClipboardManager cm =
						(android.text.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText(text);
			} else {
				android.content.ClipboardManager cm =
						(android.content.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData cd = ClipData.newPlainText("text label", text);
				cm.setPrimaryClip(cd);
			}
		}
		
	}

	/**
	 * Marks a directory with an empty .nomedia file. create first makes any missing directories.
	 * It returns true when the file already exists or was just made, and false only when creating
	 * the file throws an IOException.
	 */
	public static class NoMedia {
	
		private File nomedia, directory;
		
		public NoMedia(String directory) {
			this(new File(directory));
		}
		
		public NoMedia(File directory) {
			this.nomedia = new File(directory, ".nomedia");
			this.directory = directory;
		}
		
		public boolean create() {
			if (!exists()) {
				try {
					if (!directory.exists())
						directory.mkdirs();
					nomedia.createNewFile();
				} catch (IOException e) {
					return false;
				}
			}
			return true;
		}
		
		public boolean exists() {
			return nomedia.exists();
		}
		
		public boolean delete() {
			// Returns File.delete's result, which is false when no marker file exists.
			return nomedia.delete();
		}
		
		public static boolean create(File directory) {
			return new NoMedia(directory).create();
		}
		
		public static boolean create(String directory) {
			return new NoMedia(directory).create();
		}
		
		
	} // End NoMedia class

}
