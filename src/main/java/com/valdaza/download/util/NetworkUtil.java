/*
 * Static helpers for plain HTTP work: checking whether any network is connected, saving a URL's
 * body to a local file, comparing a local file's size with a URL's reported length, and reading a
 * URL as UTF-8 text. The methods share no state, and each URL method opens its own connection and
 * blocks on network I/O. A file's freshness is judged only by its byte length against
 * Content-Length, so a changed file of equal size counts as unchanged.
 */
package com.valdaza.download.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import org.apache.http.util.ByteArrayBuffer;

public class NetworkUtil {

	private static final String TAG = "NetworkUtil";

	// Checks if any network is connected
	public static boolean isConnectedToNetwork(Context ctx) {
		boolean connected = false;
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The result is true if at least one network is CONNECTED; an empty array gives false.
		NetworkInfo[] info = cm.getAllNetworkInfo();
		for (NetworkInfo j : info) {
			if (j.getState() == NetworkInfo.State.CONNECTED)
				connected = true;

		}
		return connected;
	}

	public static boolean downloadFromUrl(String urlString,
			String localFilename) {
		try {
			URL url = new URL(urlString);

			File file = new File(localFilename);

			URLConnection ucon = url.openConnection();

			HttpURLConnection httpConnection = (HttpURLConnection) ucon;

			int responseCode = httpConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				boolean download = true;

				// This is -1 when the server sends no length, so a missing file (length 0) differs
				// from it and is downloaded.
				int total = httpConnection.getContentLength();
				int current = 0;

				if (file.exists()) {
					current = (int) file.length();
				}

				// Example: a 2048-byte file against a Content-Length of 2048 skips the download
				// and returns true.
				if (current == total) {
					download = false;
				}

				if (!download) {
					Log.i(TAG,
							"Same file, no need to update");
					return true;
				} else {
					Log.i(TAG, "New file!");
				}

				if (download) {

					InputStream is = ucon.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);

					// The whole body is held in memory, grown from an initial capacity of 50
					// bytes, before the file is touched.
					ByteArrayBuffer baf = new ByteArrayBuffer(50);

					// read from input stream builder the data received from the
					// server
					while (true) {
						// current is reused here to hold each byte read, one per call; -1 marks
						// the end of the stream.
						current = bis.read();
						if (current == -1) {
							break;
						}
						baf.append((byte) current);
					}
					bis.close();

					// The old file is replaced only once the new one has come whole
					if (file.exists()) {
						file.delete();
					}

					// Create new file
					FileOutputStream fos = new FileOutputStream(file);

					fos.write(baf.toByteArray());
					fos.close();

					Log.i(TAG,
							"Downloading complete!");
				}

			} else {
				// On a non-200 reply, an existing older copy counts as success.
				if (file.exists()) {
					return true;
				} else {
					return false;
				}
			}

		} catch (IOException e) {
			// A malformed URL lands here too, since MalformedURLException is an IOException.
			Log.e(TAG, "Error Downloading " + urlString);
			return false;
		}

		return true;
	}

	// Returns true if the file and url size is the same
	public static boolean isFileSameAsUrl(String urlString,
			String localFilename) {
		File file = new File(localFilename);

		// If no file exist then we can assume it is a changed file
		if (!file.exists())
			return false;

		try {
			URL url = new URL(urlString);
			HttpURLConnection httpConnection = (HttpURLConnection) url
					.openConnection();

			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// An unknown length (-1) never equals a real file length, so it gives false.
				return file.length() == httpConnection.getContentLength();
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	public static String readFromUrl(String urlString) {
		StringBuilder manifest = new StringBuilder();

		try {
			// Create a URL for the desired page
			URL url = new URL(urlString);

			// Read all the text returned by the server.
			InputStream is = url.openStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is,
					Charset.forName("UTF-8")));
			int cp;
			while ((cp = rd.read()) != -1) {
				// The text is read one char at a time; on failure, whatever was read so far is
				// returned, possibly empty.
				manifest.append((char) cp);
			}

			is.close();

		} catch (MalformedURLException e) {
			Log.d(TAG, "Failed reading url " + urlString, e);
		} catch (IOException e) {
			Log.d(TAG, "Failed reading url " + urlString, e);
		}

		return manifest.toString();

	}
}
