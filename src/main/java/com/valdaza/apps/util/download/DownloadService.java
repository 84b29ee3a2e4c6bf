/*
 * A started service that turns each start intent into a Downloader, configures it from the
 * intent's extras and starts it. A receiver for cancelled, error and finished broadcasts, and any
 * failure while starting, schedules a check one second later that stops the service once
 * Downloader reports no downloaders. The static handler and that check runnable are shared by the
 * command path and the receiver.
 */
package com.valdaza.apps.util.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

public class DownloadService extends Service {

	private static final String TAG = DownloadService.class.getName();

	public static final String EXTRA_DOWNLOAD_INFO = "com.valdaza.apps.DOWNLOAD_INFO";
	public static final String EXTRA_DOWNLOAD_LIST = "com.valdaza.apps.EXTRA_DOWNLOAD_LIST";

	public static final String EXTRA_STORE_IN_DATABASE = "com.valdaza.apps.STORE_IN_DATABASE";

	public static final String EXTRA_CONNECTION_TIMEOUT = "com.valdaza.apps.CONNECTION_TIMEOUT";
	public static final String EXTRA_MAX_RETRIES = "com.valdaza.apps.MAX_RETRIES";

	public static final String EXTRA_SEND_BROADCASTS =
			"com.valdaza.apps.SEND_BROADCASTS";
	public static final String EXTRA_SHOW_NOTIFICATION_PROGRESS =
			"com.valdaza.apps.SHOW_NOTIFICATION_PROGRESS";
	public static final String EXTRA_CANCEL_DOWNLOAD_INTENT =
			"com.valdaza.apps.CANCEL_DOWNLOAD_INTENT";
	public static final String EXTRA_FINISH_DOWNLOAD_INTENT =
			"com.valdaza.apps.FINISH_DOWNLOAD_INTENT";
	
	/**
	 * Static, so it binds to the looper of the thread that first loads this class; every delayed
	 * stop check runs there.
	 */
	private static final Handler sHandler = new Handler();
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The filter holds only the three end-of-download actions, the ones that schedule a stop
		// check.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Downloader.Actions.DOWNLOAD_CANCELLED);
		filter.addAction(Downloader.Actions.DOWNLOAD_ERROR);
		filter.addAction(Downloader.Actions.DOWNLOAD_FINISHED);
		registerReceiver(mDownloadReceiver, filter);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// START_STICKY asks the system to recreate the service if it is killed while started.
		return Service.START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// Pending checks are removed before unregistering so a queued check cannot call stopSelf
		// after destruction.
		sHandler.removeCallbacks(mCheckStopSelf);
		unregisterReceiver(mDownloadReceiver);
		super.onDestroy();
	}

	/**
	 * Builds one Downloader per call. A single DOWNLOAD_INFO extra wins over DOWNLOAD_LIST when
	 * both are present; with neither, the downloader gets an empty list.
	 */
	private void handleCommand(Intent intent) {
		try {
			Bundle extras = intent.getExtras();

			ArrayList<DownloadInfo> downloadList = new ArrayList<DownloadInfo>();
			
			Intent cancelDownloadIntent = extras.getParcelable(EXTRA_CANCEL_DOWNLOAD_INTENT);
			Intent finishDownloadIntent = extras.getParcelable(EXTRA_FINISH_DOWNLOAD_INTENT);
			// -1 means the extra was not supplied, so the Downloader keeps its own value; for
			// example a timeout extra of 5000 is passed to setConnectionTimeout, a missing one is
			// not. The three flags default to true.
			int connectionTimeout = extras.getInt(EXTRA_CONNECTION_TIMEOUT, -1);
			int maxRetries = extras.getInt(EXTRA_MAX_RETRIES, -1);
			boolean sendBroadcasts = extras.getBoolean(EXTRA_SEND_BROADCASTS, true);
			boolean showNotifications = extras.getBoolean(EXTRA_SHOW_NOTIFICATION_PROGRESS, true);
			boolean storeInDatabase = extras.getBoolean(EXTRA_STORE_IN_DATABASE, true);
			
			if (extras.containsKey(EXTRA_DOWNLOAD_INFO)) {
				DownloadInfo downloadInfo = extras.getParcelable(EXTRA_DOWNLOAD_INFO);
				downloadList.add(downloadInfo);
			} else if (extras.containsKey(EXTRA_DOWNLOAD_LIST)) {
				ArrayList<DownloadInfo> downloads = extras.getParcelableArrayList(EXTRA_DOWNLOAD_LIST);
				downloadList.addAll(downloads);
			}
			
			Downloader downloader = new Downloader(downloadList);

			if (showNotifications) {
				downloader.showStatusbarNotifications(this, finishDownloadIntent, cancelDownloadIntent);
			}

			if (connectionTimeout != -1) downloader.setConnectionTimeout(connectionTimeout);

			if (maxRetries != -1) downloader.setMaxRetries(maxRetries);

			if (sendBroadcasts) downloader.sendBroadcastsWith(this);

			if (storeInDatabase) downloader.storeDownloadsInDatabase(this);

			// Started only after every option above has been applied.
			downloader.download();
		} catch (Exception e) {
			Log.e(TAG, "Failed starting the download!", e);
			// Any failure, such as an intent without extras, is logged and still schedules a stop
			// check.
			sHandler.postDelayed(mCheckStopSelf, 1000);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Stops only when no downloader remains registered, so a download still running keeps the
	 * service alive.
	 */
	private Runnable mCheckStopSelf = new Runnable() {
		
		@Override
		public void run() {
			if (Downloader.getDownloaders().isEmpty()) {
				stopSelf();
			}
		}
	};
	
	private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Downloader.Actions.DOWNLOAD_STARTED)) {
				
			} else if (action.equals(Downloader.Actions.DOWNLOAD_CANCELLED)) {
				sHandler.postDelayed(mCheckStopSelf, 1000);
			} else if (action.equals(Downloader.Actions.DOWNLOAD_ERROR)) {
				sHandler.postDelayed(mCheckStopSelf, 1000);
			} else if (action.equals(Downloader.Actions.DOWNLOAD_UPDATED)) {
				
			} else if (action.equals(Downloader.Actions.DOWNLOAD_FINISHED)) {
				sHandler.postDelayed(mCheckStopSelf, 1000);
			}
		}
	};
}
