package com.valdaza.apps.util.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.util.download.activities.CancelDownloadActivity;
import com.valdaza.apps.util.download.activities.ManageDownloadsActivity;
import com.valdaza.apps.util.file.FileUtil;
import com.valdaza.apps.util.file.MD5Checksum;
import com.valdaza.apps.util.file.Paths;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * You can easily use this class to download files over HTTP. This will also
 * check the integrity of the downloaded file by using MD5 checksums.
 */
public class Downloader {

	private static final String TAG = Downloader.class.getName();
	public static final String DOWNLOAD_EXTENSION = ".download";
	private static final int READ_TIMEOUT = 60000; // 1 Minute
	/**
	 * Registry of Downloaders whose queue is running; download threads add and remove themselves
	 * while others look it through, so it is copied on each change.
	 */
	private static final List<Downloader> DOWNLOADERS = new CopyOnWriteArrayList<Downloader>();
	private final byte[] mBuffer = new byte[1024000]; // buffer for downloading files

	/**
	 * An Object containing info on the download
	 */
	private DownloadInfo mDownloadInfo;
	/**
	 * List of all downlaods
	 */
	private List<DownloadInfo> mDownloadList = new ArrayList<DownloadInfo>();
	/**
	 * The current download number
	 */
	private int mCurrentDownload = 0;
	/**
	 * Set the default number of times to retry downloading when a connection
	 * fails.
	 */
	public static int DEFAULT_MAX_RETRIES = 80;
	/**
	 * Set the default number of milliseconds to timeout when unable to connect.
	 */
	public static int DEFAULT_CONNECTION_TIMEOUT = 10000;
	/**
	 * Your own personal choice on connection timeout in milliseconds.
	 */
	private int mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
	/**
	 * Your own personal choice on number of times to retry downloading.
	 */
	private int mMaxRetries = DEFAULT_MAX_RETRIES;
	/**
	 * Should we send broadcasts for each event
	 */
	private boolean mSendBroadcasts = false;
	/**
	 * Should all downloads be stored in a database
	 */
	private boolean mStoreInDatabase = false;
	/**
	 * Should the downloads be given to the download service
	 */
	private boolean mSendToService = false;
	/**
	 * Should we send show notifications for each event
	 */
	private boolean mShowNotifications = false;
	/**
	 * Should we send show a progress dialog
	 */
	private boolean mShowProgressDialog;
	/**
	 * The inermediate progress dialog
	 **/
	private EasyDialog mProgressDialog;
	/**
	 * Show a minimize button on the progress dialog;
	 */
	private boolean mShowMinimizeButton;
	/**
	 * Show a cancel button on the progress dialog;
	 */
	private boolean mShowCancelButton;
	/**
	 * Intent to send when the Notification is clicked
	 */
	private Intent mFinishDownloadIntent;
	/**
	 * Intent to send when the Notification's cancel button is clicked
	 */
	private Intent mCancelDownloadIntent;
	/**
	 * The download listener
	 */
	private DownloadListener mDownloadListener;
	private DownloadFinishedListener mDownloadFinishedListener;
	/**
	 * The application context
	 **/
	private Context mContext;
	/**
	 * ID of the ongoing download Notification
	 * */
	private int mNotifId;
	/**
	 * The ongoing Notification used with the old notification style
	 * */
	private Notification mNotification;
	private NotificationManager mNotifManager;
	private NotificationCompat.Builder mNotifBuilder;
	private RemoteViews mRemoteView;
	/**
	 * The database the downloads are stored in
	 * */
	private DownloadDatabase mDatabase;
	/**
	 * Whether the current download has an entry in the database
	 */
	private boolean mCreatedDatabaseEntry;
	private int mCurrentRowId;
	private boolean mIsFinishedDownloading;
	/**
	 * This relies on IS_PROGRESS_NOTIFICATIONS_SUPPORTED being a compile-time constant, so it is
	 * already set when instance fields are initialized. Progress-style notifications are used from
	 * Honeycomb on.
	 */
	private boolean mUseOldNotificationStyle = !IS_PROGRESS_NOTIFICATIONS_SUPPORTED;
	private static final boolean IS_PROGRESS_NOTIFICATIONS_SUPPORTED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

	/**
	 * Use this only if you have a list of files that you need to download.
	 * Missing download paths are left empty. You will also not be
	 * verifying the integrity of downloads when using this method.
	 * 
	 * @param urls An Array of URLs
	 * @param downloadPaths An Array of local file locations for the urls
	 */
	public Downloader(String[] urls, String[] downloadPaths) {
		this(null, urls, downloadPaths, null);
	}

	/**
	 * Use this only if you have a list of files that you need to download and
	 * do not need to verify download integrity.
	 * 
	 * @param urls An Array of URLs
	 */
	public Downloader(String[] urls) {
		this(null, urls, null, null);
	}

	/**
	 * Use this only if you have a list of files that you need to download.
	 * Missing download paths or checksums are left empty.
	 * 
	 * @param urls An Array of URLs
	 * @param downloadPaths An Array of local file locations for the urls
	 * @param md5Sums An Array of MD5 checksums corresponding to the above URLs and Download Paths
	 */
	public Downloader(String[] urls, String[] downloadPaths, String[] md5Sums) {
		this(null, urls, downloadPaths, md5Sums);
	}

	/**
	 * Download a single file into the default downloads directory.
	 * 
	 * @param url The URL of the file to download
	 */
	public Downloader(String url) {
		this(new DownloadInfo(url));
	}

	/**
	 * Download a single file to the given path.
	 * 
	 * @param url The URL of the file to download
	 * @param downloadPath The local file path to download to
	 */
	public Downloader(String url, String downloadPath) {
		this(new DownloadInfo(url, downloadPath));
	}

	/**
	 * Download a single file to the given path and verify it with the given MD5 checksum.
	 * 
	 * @param url The URL of the file to download
	 * @param downloadPath The local file path to download to
	 * @param md5Sum The MD5 Checksum corresponding to the above URL and Download Path
	 */
	public Downloader(String url, String downloadPath, String md5Sum) {
		this(new DownloadInfo(url, downloadPath, md5Sum));
	}

	/**
	 * This will give you access to all aspects of the Download.
	 * 
	 * @param name The name of the download/file to download
	 * @param url The URL of the file to download
	 * @param downloadPath The local file path to download to
	 * @param md5Sum The MD5 Checksum corresponding to the above URL and Download Path
	 */
	public Downloader(String name, String url, String downloadPath,
			String md5Sum) {
		this(new DownloadInfo(name, url, downloadPath, md5Sum));
	}

	/**
	 * Use this only if you have a list of files that you need to download.
	 * The URLs are required; missing names, download paths or checksums are left empty.
	 * 
	 * @param names An array of names for each URL
	 * @param urls An Array of URLs
	 * @param downloadPaths An Array of local file locations for the urls
	 * @param md5Sums An Array of MD5 checksums corresponding to the above URLs and Download Paths
	 */
	public Downloader(String[] names, String[] urls, String[] downloadPaths, String[] md5Sums) {
		if (urls == null) {
			throw new IllegalArgumentException("Array of URLs cannot be null");
		}
		// Arrays may be shorter than urls; missing entries become null, so for example a null path
		// later defaults to the downloads directory.
		for (int i = 0; i < urls.length; i++) {
			String url = urls[i];
			String name = null;
			String downloadPath = null;
			String md5Sum = null;
			if (names != null && i < names.length) {
				name = names[i];
			}
			if (downloadPaths != null && i < downloadPaths.length) {
				downloadPath = downloadPaths[i];
			}
			if (md5Sums != null && i < md5Sums.length) {
				md5Sum = md5Sums[i];
			}
			mDownloadList.add(new DownloadInfo(name, url, downloadPath, md5Sum));
		}
	}

	/**
	 * Use this if you have a list of files that you need to download.
	 * 
	 * @param downloadInfos An Array of {@link DownloadInfo}
	 */
	public Downloader(DownloadInfo... downloadInfos) {
		// Arrays.asList is fixed-size, but its entries are copied into mDownloadList.
		this(Arrays.asList(downloadInfos));
	}
	
	/**
	 * Use this if you have a list of files that you need to download.
	 * 
	 * @param downloadInfos An ArrayList of {@link DownloadInfo}
	 */
	public Downloader(ArrayList<DownloadInfo> downloadInfos) {
		mDownloadList.addAll(downloadInfos);
	}

	/**
	 * Use this if you have a list of files that you need to download.
	 * 
	 * @param downloadInfos A List of {@link DownloadInfo}
	 */
	public Downloader(List<DownloadInfo> downloadInfos) {
		mDownloadList.addAll(downloadInfos);
	}

	/**
	 * Set a custom download listener
	 * 
	 * @param downloadListener A {@link DownloadListener}
	 * @return the Downloader class
	 */
	public Downloader setDownloadListener(DownloadListener downloadListener) {
		// Only one listener may be set; a second call throws instead of replacing it.
		if (mDownloadListener != null) {
			throw new IllegalStateException("Listener already set.");
		}
		mDownloadListener = downloadListener;
		return this;
	}

	/**
	 * Set a custom download finished listener (this is different to the download listener as it is intended for when all downloads are finished)
	 * 
	 * @param downloadFinishedListener A {@link DownloadFinishedListener}
	 * @return the Downloader class
	 */
	public Downloader setDownloadFinishedListener(DownloadFinishedListener downloadFinishedListener) {
		mDownloadFinishedListener = downloadFinishedListener;
		return this;
	}

	/**
	 * Set the connection timeout for each download
	 * 
	 * @param connectionTimeout The time to wait before a connection times out (in milliseconds)
	 * @return the Downloader class
	 */
	public Downloader setConnectionTimeout(int connectionTimeout) {
		mConnectionTimeout = connectionTimeout;
		return this;
	}

	/**
	 * Set the maximum number of times to retry when a connection is timed out
	 * 
	 * @param maxRetries The number of times to attempt to reconnect when a connection times out
	 * @return the Downloader class
	 */
	public Downloader setMaxRetries(int maxRetries) {
		mMaxRetries = maxRetries;
		return this;
	}

	/**
	 * Show a notification in the Status bar for download updates
	 * 
	 * @param context The application context
	 * @return the Downloader class
	 */
	public Downloader showStatusbarNotifications(Context context) {
		return showStatusbarNotifications(context, null, null);
	}

	/**
	 * Show a notification in the Status bar for download updates
	 * 
	 * @param context The application context
	 * @param finishDownloadIntent The intent to send when a download is touched in the Status bar notification
	 * @return the Downloader class
	 */
	public Downloader showStatusbarNotifications(Context context, Intent finishDownloadIntent) {
		return showStatusbarNotifications(context, finishDownloadIntent, null);
	}

	/**
	 * Show a notification in the Status bar for download updates
	 * 
	 * @param context The application context
	 * @param finishDownloadIntent The intent to send when a download is touched in the Status bar notification
	 * @param cancelDownloadIntent The intent to send when the download cancel button is touched in the Ongoing notification
	 * @return the Downloader class
	 */
	public Downloader showStatusbarNotifications(Context context, Intent finishDownloadIntent, Intent cancelDownloadIntent) {
		// A random ID keeps separate Downloaders from sharing or overwriting each other's
		// notifications. Collisions are possible but unlikely.
		return showStatusbarNotifications(context, finishDownloadIntent, cancelDownloadIntent, new Random().nextInt(Integer.MAX_VALUE));
	}

	/**
	 * Show a notification in the Status bar for download updates
	 * 
	 * @param context The application context
	 * @param finishDownloadIntent The intent to send when a download is touched in the Status bar notification
	 * @param cancelDownloadIntent The intent to send when the download cancel button is touched in the Ongoing notification
	 * @param notifId A unique ID to save the downlaod notification under
	 * @return the Downloader class
	 */
	public Downloader showStatusbarNotifications(Context context, Intent finishDownloadIntent, Intent cancelDownloadIntent, int notifId) {
		// The first context given to any setup method is kept; later ones only supply the system
		// service and builder here.
		if (mContext == null) {
			mContext = context;
		}
		mShowNotifications = true;
		mCancelDownloadIntent = cancelDownloadIntent;
		mFinishDownloadIntent = finishDownloadIntent;
		mNotifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifBuilder = new NotificationCompat.Builder(context);
		mNotifId = notifId;
		return this;
	}

	/**
	 * Must follow showStatusbarNotifications, since the style only matters once notifications are
	 * on.
	 */
	public Downloader setUseOldNotificationStyle(boolean useOldNotifStyle) {
		if (!mShowNotifications) {
			throw new IllegalArgumentException("You must first call showStatusbarNotifications before setting the style");
		}
		mUseOldNotificationStyle = useOldNotifStyle;
		return this;
	}

	/**
	 * Show a progress dialog for download updates
	 * 
	 * @param context The application context
	 * @return the Downloader class
	 */
	public Downloader showProgressDialog(Context context) {
		return showProgressDialog(context, true, true);
	}

	/**
	 * Show a progress dialog for download updates
	 * 
	 * @param context The application context
	 * @param showMinimizeButton Should a minimize button be shown
	 * @param showCancelButton Should a cancel button be shown
	 * @return the Downloader class
	 */
	public Downloader showProgressDialog(Context context, boolean showMinimizeButton, boolean showCancelButton) {
		mShowProgressDialog = true;
		if (mContext == null) {
			mContext = context;
		}
		mShowMinimizeButton = showMinimizeButton;
		mShowCancelButton = showCancelButton;
		return this;
	}

	/**
	 * Have broadcasts sent on download updates
	 * 
	 * @param context The application context
	 * @return the Downloader class
	 */
	public Downloader sendBroadcastsWith(Context context) {
		mSendBroadcasts = true;
		if (mContext == null) {
			mContext = context;
		}
		return this;
	}

	/**
	 * This will allow you to manage your downloads later
	 * 
	 * @param context The application context
	 * @return the Downloader class
	 */
	public Downloader storeDownloadsInDatabase(Context context) {
		return storeDownloadsInDatabase(new DownloadDatabase(context));
	}

	/**
	 * This will allow you to manage your downloads later
	 * 
	 * @param database The database to save the downloads to
	 * @return the Downloader class
	 */
	public Downloader storeDownloadsInDatabase(DownloadDatabase database) {
		mStoreInDatabase = true;
		mDatabase = database;
		return this;
	}

	/**
	 * This will send your downloads to the {@link DownloadService} instead of downloading them here,
	 * with notifications, broadcasts and database storage all enabled.
	 * See {@link #sendToService(Context, boolean, boolean, boolean)} 
	 *
	 * @param context The application context
	 * @return the Downloader calss
	 */
	public Downloader sendToService(Context context) {
		return sendToService(context, true, true, true);
	}

	/**
	 * This will send your downloads to the {@link DownloadService} instead of downloading them here.
	 * The connection timeout, the maximum number of retries and the finish and cancel intents
	 * are passed on to the service.
	 * 
	 * @param context The application context
	 * @param showNotifications Should we show the ongoing downloads' notifications in the Status bar
	 * @param sendBroadcasts Should all download updates be broadcast from the {@link DownloadService}
	 * @param storeInDatabase Should all downloads be stored in the database
	 * @return the Downloader class
	 */
	public Downloader sendToService(Context context, boolean showNotifications, boolean sendBroadcasts, boolean storeInDatabase) {
		mSendToService = true;
		if (mContext == null) {
			mContext = context;
		}
		mShowNotifications = showNotifications;
		mSendBroadcasts = sendBroadcasts;
		mStoreInDatabase = storeInDatabase;
		return this;
	}

	/**
	 * Set the intent to send when the finished download notification is touched in the Status bar
	 * 
	 * @param downloadFinishedIntent The {@link Intent} to send when the finished notification is touched in the Status bar
	 * @return the Downloader class
	 */
	public Downloader setFinishDownloadIntent(Intent downloadFinishedIntent) {
		mFinishDownloadIntent = downloadFinishedIntent;
		return this;
	}

	/**
	 * Set the intent to send when the ongoing download notification is touched in the Status bar
	 * 
	 * @param cancelDownloadIntent The {@link Intent} to send from the ongoing notification
	 * @return the Downloader class
	 */
	public Downloader setCancelDownloadIntent(Intent cancelDownloadIntent) {
		mCancelDownloadIntent = cancelDownloadIntent;
		return this;
	}

	/**
	 * @return the notification id for the current queue of downloads
	 */
	public int getOngoingNotificationId() {
		return mNotifId;
	}

	/**
	 * @return the {@link DownloadInfo} for the current download
	 */
	public DownloadInfo getCurrentDownloadInfo() {
		return mDownloadInfo;
	}

	/**
	 * @return the download list
	 */
	public List<DownloadInfo> getDownloadList() {
		return mDownloadList;
	}

	/**
	 * @return the number of the current download
	 */
	public int getCurrentDownloadNumber() {
		return mCurrentDownload;
	}

	/**
	 * @return the number of downloads to do
	 */
	public int getNumDownloads() {
		return mDownloadList.size();
	}

	/**
	 * Cancel the current download
	 */
	public void stopDownload() {
		// Only flags the current file; the download loop checks the flag between reads. This
		// throws if called before the first download starts, because mDownloadInfo is still null.
		mDownloadInfo.stopDownload = true;
	}

	/**
	 * @return true if the current download is downloading, false otherwise
	 */
	public boolean isDownloading() {
		return mDownloadInfo.isDownloading;
	}

	/**
	 * @return true if the current download is the last of the download list
	 */
	public boolean isLastDownload() {
		// The counter is 1-based, so this holds while the final file is in progress.
		return getCurrentDownloadNumber() == getNumDownloads();
	}
	
	/**
	 * @return true if all the downloads have finished downloading, false otherwise
	 */
	public boolean isFinishedDownloading() {
		return mIsFinishedDownloading;
	}

	/**
	 * @return all the downloaders
	 */
	public static List<Downloader> getDownloaders() {
		return DOWNLOADERS;
	}

	/**
	 * Cancel all the downloads for one download Notification
	 * @param notifId The notification id to cancel all downloads for
	 */
	public static void cancelDownloadByNotificationId(int notifId) {
		for (Downloader downloader : DOWNLOADERS) {
			if (downloader.mNotifId == notifId) {
				downloader.stopDownload();
			}
		}
	}

	/**
	 * Get a downloader by its notification id
	 * @param notifId The notification id to get the {@link Downloader} for
	 * @return the {@link Downloader} with the given notification id, null in none found
	 */
	public static Downloader getDownloaderById(int notifId) {
		for (Downloader downloader : DOWNLOADERS) {
			if (downloader.mNotifId == notifId) {
				return downloader;
			}
		}
		return null;
	}

	/**
	 * This will check if a URL is being downloaded currently. <br />
	 * This is not advised unless you know the download path. <br />
	 * Use {@link #isDownloadingUrl(String, String)} instead. <br />
	 * <br />
	 * @param url The URL to check if actively downloading
	 * @return true if the URL is already being downloaded, false otherwise
	 */
	public static boolean isDownloadingUrl(String url) {
		for (Downloader downloader : DOWNLOADERS) {
			// This throws if a registered downloader has not yet set mDownloadInfo, since it
			// dereferences it without a check.
			if (downloader.mDownloadInfo.url.equals(url)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This will check if the URL and Download Path are being downloaded currently.
	 * 
	 * @param url The URL to check if actively downloading
	 * @param downloadPath The Download Path to check if actively downloading to
	 * @return true if the URL and Download Path is already being downloaded, false otherwise
	 */
	public static boolean isDownloadingUrl(String url, String downloadPath) {
		for (Downloader downloader : DOWNLOADERS) {
			if (downloader.mDownloadInfo.url.equals(url) && downloader.mDownloadInfo.downloadPath.equals(downloadPath)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An existing row with the same URL and path is reused, so retrying a download updates its
	 * record instead of adding a duplicate. If the database call throws, mCreatedDatabaseEntry
	 * stays false and later state updates are skipped.
	 */
	private void storeDownloadInDatabase() {
		List<DownloadDatabase.DownloadDatabaseInfo> previousDownloads = DownloadDatabase.getDownloads(mDatabase, null);
		int rowId = -1;
		for (DownloadDatabase.DownloadDatabaseInfo previousDownload : previousDownloads) {
			if (previousDownload.url.equals(mDownloadInfo.url) && previousDownload.dlPath.equals(mDownloadInfo.downloadPath)) {
				rowId = previousDownload.rowId;
				break;
			}
		}
		try {
			mDatabase.open(false);
			if (rowId != -1) {
				mDatabase.update(rowId, mDownloadInfo.getName(), mDownloadInfo.url, mDownloadInfo.downloadPath, DownloadDatabase.STATUS_DOWNLOADING, false, mDownloadInfo.fileLength, mDownloadInfo.downloadStartTime, mDownloadInfo.downloadFinishedTime);
				mCreatedDatabaseEntry = true;
				mCurrentRowId = rowId;
			} else {
				mDatabase.create(mDownloadInfo.getName(), mDownloadInfo.url, mDownloadInfo.downloadPath, DownloadDatabase.STATUS_DOWNLOADING, false, mDownloadInfo.fileLength, mDownloadInfo.downloadStartTime, mDownloadInfo.downloadFinishedTime);
				mCreatedDatabaseEntry = true;
				mCurrentRowId = mDatabase.getLastRowId();
			}
			mDatabase.close();
		} catch (Exception e) {
			mCreatedDatabaseEntry = false;
		}
	}

	private void setDatabaseDownloadFailed() {
		if (mStoreInDatabase && mCreatedDatabaseEntry) {
			try {
				mDatabase.open(false);
				mDatabase.updateState(mCurrentRowId, DownloadDatabase.STATUS_FAILED);
				mDatabase.close();
			} catch (Exception e) {
			}
		}
	}

	private void setDatabaseDownloadFinished() {
		if (mStoreInDatabase && mCreatedDatabaseEntry) {
			try {
				mDatabase.open(false);
				mDatabase.updateState(mCurrentRowId, DownloadDatabase.STATUS_FINISHED);
				mDatabase.updateField(mCurrentRowId, DownloadDatabase.KEY_END_TIME, mDownloadInfo.downloadFinishedTime);
				mDatabase.updateField(mCurrentRowId, DownloadDatabase.KEY_LENGTH, mDownloadInfo.fileLength);
				mDatabase.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Unlike the failed and finished cases, this does not check mStoreInDatabase or catch
	 * exceptions; it relies on mCreatedDatabaseEntry being false when no database is used.
	 */
	private void setDatabaseDownloadCancelled() {
		if (mCreatedDatabaseEntry) {
			mDatabase.open(false);
			mDatabase.updateState(mCurrentRowId, DownloadDatabase.STATUS_CANCELLED);
			mDatabase.close();
		}
	}

	/**
	 * Before the loop starts mDownloadInfo is null, so the first list entry supplies the name and
	 * progress. The count text always starts at "(1/n)".
	 */
	private void showOngoingNotification() {
		PendingIntent manageDownloadPendingIntent = PendingIntent.getActivity(mContext, 0, getCancelDownloadIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
		String download_in_progress = mContext.getString(R.string.download_in_progress);
		int totalDownloads = getNumDownloads();
		// For example, with 3 downloads the text reads "<in progress> (1/3)".
		download_in_progress = download_in_progress + (totalDownloads > 1 ? " (1/" + totalDownloads + ")" : "");
		DownloadInfo downloadInfo = mDownloadInfo == null ? mDownloadList.get(0) : mDownloadInfo;
		
		if (mUseOldNotificationStyle) {
			mRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.rummy__download_notification);
			mRemoteView.setImageViewResource(R.id.notif_icon, android.R.drawable.stat_sys_download);
			// The old layout uses a determinate bar; the builder style below starts indeterminate
			// until the first progress update.
			mRemoteView.setProgressBar(R.id.notif_progress, 100, downloadInfo.percentDownloaded, false);
			mRemoteView.setTextViewText(R.id.notif_msg, downloadInfo.getName());
			mRemoteView.setTextViewText(R.id.notif_msg_right, "--");
			mRemoteView.setTextViewText(R.id.notif_time, "--");
			mRemoteView.setTextViewText(R.id.notif_small_msg, download_in_progress);
			
			mNotification = new Notification(android.R.drawable.stat_sys_download, download_in_progress, System.currentTimeMillis());
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;
			mNotification.contentView = mRemoteView;
			mNotification.contentIntent = manageDownloadPendingIntent;
			
			mNotifManager.notify(mNotifId, mNotification);
		} else {
			mNotifBuilder = new NotificationCompat.Builder(mContext)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(downloadInfo.getName())
				.setOngoing(true)
				.setContentIntent(manageDownloadPendingIntent)
				.setContentText(download_in_progress)
				.setContentInfo(mContext.getString(R.string.please_wait))
				.setProgress(100, downloadInfo.percentDownloaded, true);
			mNotifManager.notify(mNotifId, mNotifBuilder.build());
		}
	}
	
	/**
	 * Cancel the ongoing notification from Status bar
	 */
	public void cancelOngoingNotification() {
		if (mNotifManager != null) {
			mNotifManager.cancel(mNotifId);
		}
	}
	
	/**
	 * The old style builds a fresh RemoteViews each time and reuses the Notification made by
	 * showOngoingNotification, so that method must run first.
	 */
	private void updateOngoingNotificationOnStart() {
		if (mUseOldNotificationStyle) {
			mRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.rummy__download_notification);
			mRemoteView.setProgressBar(R.id.notif_progress, 100, 0, false);
			mRemoteView.setTextViewText(R.id.notif_msg, mDownloadInfo.getName());
			mRemoteView.setTextViewText(R.id.notif_time, "0%");
			mRemoteView.setTextViewText(R.id.notif_small_msg, mContext.getString(R.string.download_in_progress) + (mDownloadList.size() > 1 ? " (" + mCurrentDownload + "/" + mDownloadList.size() + ")" : ""));
			mNotification.contentView = mRemoteView;
			mNotifManager.notify(mNotifId, mNotification);
		} else {
			mNotifBuilder.setProgress(100, 0, true);
			mNotifBuilder.setContentTitle(mDownloadInfo.getName());
			mNotifBuilder.setContentText(mContext.getString(R.string.download_in_progress) + (mDownloadList.size() > 1 ? " (" + mCurrentDownload + "/" + mDownloadList.size() + ")" : ""));
			mNotifManager.notify(mNotifId, mNotifBuilder.build());
		}
	}

	private void updateOngoingNotification() {
		if (mUseOldNotificationStyle) {
			mRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.rummy__download_notification);
			mRemoteView.setProgressBar(R.id.notif_progress, 100, mDownloadInfo.percentDownloaded, false);
			mRemoteView.setTextViewText(R.id.notif_time, mDownloadInfo.printDownloadAmount());
			mRemoteView.setTextViewText(R.id.notif_msg_right, mDownloadInfo.printRemainingTime());
			mNotification.contentView = mRemoteView;
			mNotifManager.notify(mNotifId, mNotification);
		} else {
			mNotifBuilder.setProgress(100, mDownloadInfo.percentDownloaded, false);
			mNotifBuilder.setContentInfo(mDownloadInfo.printRemainingTime());
			mNotifManager.notify(mNotifId, mNotifBuilder.build());
		}
	}

	private void showFailedNotification(DownloadInfo downloadInfo) {
		PendingIntent manageDownloadPendingIntent = PendingIntent.getActivity(mContext, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);		
		// The host is shortened to 17 characters plus "..." when longer than 20. The replaceFirst
		// pattern is a regex, so "." matches any character.
		String website = downloadInfo.getWebsite().replaceFirst("www.", "");
		if (website != null && website.length() > 20) {
			website = website.substring(0, 17) + "...";
		}

		NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(mContext)
				.setSmallIcon(R.drawable.ic_stat_alert)
				.setContentTitle(downloadInfo.getName())
				.setContentIntent(manageDownloadPendingIntent)
				.setContentText(mContext.getString(R.string.download_failed))
				.setContentInfo(website);

		notBuilder.setLights(0xff0099cc, 300, 400);
		notBuilder.setAutoCancel(true);
		notBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		// Result notifications use offsets of the ongoing ID (+1 cancelled, +2 finished, +3
		// failed) so they do not replace each other or the ongoing one.
		mNotifManager.notify(mNotifId + 3, notBuilder.build());
	}

	private void showFinishedNotification() {
		PendingIntent manageDownloadPendingIntent = PendingIntent.getActivity(mContext, 0, getFinishedDownloadIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(mContext)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(mDownloadList.get(0).getName())
				.setContentIntent(manageDownloadPendingIntent)
				.setContentText(mContext.getString(R.string.download_finished))
				.setContentInfo(getNumDownloads() + "/" + getNumDownloads());
		
		notBuilder.setLights(0xff0099cc, 300, 400);
		notBuilder.setAutoCancel(true);
		notBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		mNotifManager.notify(mNotifId + 2, notBuilder.build());
	}

	private void showCancelledNotification() {
		PendingIntent manageDownloadPendingIntent = PendingIntent.getActivity(mContext, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(mContext)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(mDownloadInfo.getName())
				.setContentIntent(manageDownloadPendingIntent)
				.setContentText(mContext.getString(R.string.cancelled_download))
				.setContentInfo(mDownloadInfo.getWebsite());

		notBuilder.setLights(0xff0099cc, 300, 400);
		notBuilder.setAutoCancel(true);
		notBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		mNotifManager.notify(mNotifId + 1, notBuilder.build());
	}

	/**
	 * With a single file, the default opens it with a viewer for its MIME type. If no activity can
	 * handle it, or there are several files, it falls back to the manager screen when the database
	 * is used, or to an empty intent.
	 */
	private Intent getFinishedDownloadIntent() {
		if (mFinishDownloadIntent == null) {
			if (mDownloadList.size() == 1) {
				String path = mDownloadList.get(0).downloadPath;
				File downloadedFile = new File(path);
				String fileExtension = FileUtil.getExtension(downloadedFile.getName());
				MimeTypeMap map = MimeTypeMap.getSingleton();
				String mimeType = map.getMimeTypeFromExtension(fileExtension);
				mFinishDownloadIntent = new Intent(Intent.ACTION_VIEW);
				mFinishDownloadIntent.setDataAndType(Uri.fromFile(downloadedFile), mimeType);
				if (mContext.getPackageManager().queryIntentActivities(mFinishDownloadIntent, 0).size() == 0) {
			        if (mStoreInDatabase) {
			        	mFinishDownloadIntent = new Intent(mContext, ManageDownloadsActivity.class);
			        } else {
			        	mFinishDownloadIntent = new Intent();
			        }
				}
			} else if (mStoreInDatabase) {
				mFinishDownloadIntent = new Intent(mContext, ManageDownloadsActivity.class);
			} else {
				mFinishDownloadIntent = new Intent();
			}
		}
		return mFinishDownloadIntent;
	}

	/**
	 * The default cancel intent carries a snapshot of the list and this notification ID so
	 * CancelDownloadActivity can find this downloader with getDownloaderById.
	 */
	private Intent getCancelDownloadIntent() {
		if (mCancelDownloadIntent == null) {
			ArrayList<DownloadInfo> downloadList = new ArrayList<DownloadInfo>();
			downloadList.addAll(mDownloadList);
			mCancelDownloadIntent = new Intent(mContext, CancelDownloadActivity.class);
			mCancelDownloadIntent.putExtra(Extras.NOTIFICATION_ID, mNotifId);
			mCancelDownloadIntent.putParcelableArrayListExtra(Extras.DOWNLOAD_LIST, downloadList);
		}
		return mCancelDownloadIntent;
	}

	/**
	 * Start the progress {@link EasyDialog}
	 */
	public void startProgressDialog() {
		// Before downloading begins mDownloadInfo is null, so the dialog shows the first queued
		// file.
		DownloadInfo downloadInfo = mDownloadInfo == null ? mDownloadList.get(0) : mDownloadInfo;
		EasyDialog.Builder builder = new EasyDialog.Builder(mContext)
			.setCancelable(false)
			.setTitle(R.string.please_wait)
			.setIcon(R.drawable.ic_action_download)
			.setIndeterminateProgress(downloadInfo.getName())
			.setIndeterminateHorizontalProgress("Connecting...");
		if (mShowCancelButton) {
			builder.setNegativeButton(R.string.db_cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							stopDownload();
						}
					});
		}
		if (mShowMinimizeButton) {
			builder.setPositiveButton(R.string.minimize,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(
								DialogInterface dialog, int which) {
							dialog.dismiss();
							// Minimizing switches to status bar notifications when they were
							// not already on, so progress stays visible after the dialog
							// closes.
							if (!mShowNotifications) {
								showStatusbarNotifications(mContext);
								showOngoingNotification();
							}
						}
					});
	
		}
		mProgressDialog = builder.create();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mProgressDialog.getTitleIcon().setColorFilter(0xff0099cc);
		}
		mProgressDialog.show();
	}

	private void updateProgressDialogProgress() {
		mProgressDialog.updateProgress(100, mDownloadInfo.percentDownloaded, mDownloadInfo.printRemainingTime());
		mProgressDialog.getHorizontalProgress().setProgress(mDownloadInfo.percentDownloaded);
	}

	private void updateProgressDialogForNewDownload() {
		mProgressDialog.getBuilder().setHorizontalProgress(100, 0, mDownloadInfo.printRemainingTime());
		mProgressDialog.rebuild();
		mProgressDialog.getIndeterminateProgressText().setText(mContext.getString(R.string.downloading_file, mDownloadInfo.getName()));
	}

	/**
	 * Created when the class is first loaded, so that must happen on a thread with a Looper,
	 * normally the main thread; every UI and listener callback is posted through it.
	 */
	protected static final Handler sHandler = new Handler();

	/**
	 * The database and the isDownloading flag are updated at once on the download thread; UI work
	 * is posted. The listener, the broadcast and the notification all get the captured
	 * downloadInfo, since mDownloadInfo may already be the next file when the post runs.
	 */
	private void sendError(final int errorCode) {
		Log.d(TAG, "Error downloading " + mDownloadInfo.url + " (error #" + errorCode + ")");
		mIsFinishedDownloading = isLastDownload();
		setDatabaseDownloadFailed();
		setCurrentDownloadStatus(false);
		final DownloadInfo downloadInfo = mDownloadInfo;
		sHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (mDownloadListener != null) {
					mDownloadListener.onErrored(downloadInfo, errorCode);
				}
				if (mSendBroadcasts) {
					Intent errorIntent = new Intent(Actions.DOWNLOAD_ERROR);
					errorIntent.putExtra(Extras.ERROR_CODE, errorCode);
					errorIntent.putExtra(Extras.DOWNLOAD_INFO, downloadInfo);
					mContext.sendBroadcast(errorIntent);
				}
				if (mShowNotifications) {
					if (isLastDownload()) {
						cancelOngoingNotification();
					}
					showFailedNotification(downloadInfo);
				}
				if (mShowProgressDialog && mIsFinishedDownloading) {
					mProgressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * mIsFinishedDownloading and the file's downloadInfo are taken before posting, so the UI sees
	 * this file even when mDownloadInfo has moved on.
	 */
	private void sendFinished() {
		mIsFinishedDownloading = isLastDownload();
		setDatabaseDownloadFinished();
		setCurrentDownloadStatus(false);
		final DownloadInfo downloadInfo = mDownloadInfo;
		final boolean isFinishedDownloading = mIsFinishedDownloading;
		sHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (mDownloadListener != null) {
					mDownloadListener.onFinished(downloadInfo, isFinishedDownloading);
				}
				if (mSendBroadcasts) {
					Intent updateIntent = new Intent(Actions.DOWNLOAD_FINISHED);
					updateIntent.putExtra(Extras.DOWNLOAD_INFO, downloadInfo);
					mContext.sendBroadcast(updateIntent);
				}
				if (mShowNotifications && isFinishedDownloading) {
					cancelOngoingNotification();
					showFinishedNotification();
				}
				if (mShowProgressDialog && isFinishedDownloading) {
					mProgressDialog.dismiss();
				}
			}
		});
	}

	private void sendStart() {
		setCurrentDownloadStatus(true);
		final DownloadInfo downloadInfo = mDownloadInfo;
		sHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (mDownloadListener != null) {
					mDownloadListener.onStart(downloadInfo, mCurrentDownload, mDownloadList);
				}
				if (mSendBroadcasts) {
					Intent startIntent = new Intent(Actions.DOWNLOAD_STARTED);
					startIntent.putExtra(Extras.DOWNLOAD_INFO, downloadInfo);
					mContext.sendBroadcast(startIntent);
				}
				if (mShowNotifications) {
					updateOngoingNotificationOnStart();
				}
				if (mShowProgressDialog) {
					updateProgressDialogForNewDownload();
				}
			}
		});
	}

	private void sendCancelled() {
		setDatabaseDownloadCancelled();
		setCurrentDownloadStatus(false);
		final DownloadInfo downloadInfo = mDownloadInfo;
		sHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (mDownloadListener != null) {
					mDownloadListener.onDownloadCancelled(downloadInfo);
				}
				if (mSendBroadcasts) {
					Intent cancelledIntent = new Intent(Actions.DOWNLOAD_CANCELLED);
					cancelledIntent.putExtra(Extras.DOWNLOAD_INFO, downloadInfo);
					mContext.sendBroadcast(cancelledIntent);
				}
				if (mShowNotifications) {
					cancelOngoingNotification();
					showCancelledNotification();
				}
				if (mShowProgressDialog) {
					mProgressDialog.dismiss();
				}
			}
		});
	}

	private void sendUpdate() {
		final DownloadInfo downloadInfo = mDownloadInfo;
		sHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (mDownloadListener != null) {
					mDownloadListener.onUpdate(downloadInfo, downloadInfo.percentDownloaded);
				}
				if (mSendBroadcasts) {
					Intent updateIntent = new Intent(Actions.DOWNLOAD_UPDATED);
					updateIntent.putExtra(Extras.DOWNLOAD_INFO, downloadInfo);
					updateIntent.putExtra(Extras.DOWNLOAD_PROGRESS, downloadInfo.percentDownloaded);
					mContext.sendBroadcast(updateIntent);
				}
				if (mShowNotifications) {
					updateOngoingNotification();
				}
				if (mShowProgressDialog) {
					updateProgressDialogProgress();
				}
			}
		});
	}

	/**
	 * Null-safe because errors may be reported before any DownloadInfo is current.
	 */
	private void setCurrentDownloadStatus(boolean isDownloading) {
		if (mDownloadInfo != null) {
			mDownloadInfo.isDownloading = isDownloading;
		}
	}

	private void sendDownloadsToDownloadService() {
		ArrayList<DownloadInfo> downloadInfos = new ArrayList<DownloadInfo>();
		downloadInfos.addAll(mDownloadList);
		Intent downloadIntent = new Intent(mContext, DownloadService.class);
		downloadIntent.putExtra(DownloadService.EXTRA_DOWNLOAD_LIST, downloadInfos);
		downloadIntent.putExtra(DownloadService.EXTRA_CANCEL_DOWNLOAD_INTENT, mCancelDownloadIntent);
		downloadIntent.putExtra(DownloadService.EXTRA_FINISH_DOWNLOAD_INTENT, mFinishDownloadIntent);
		downloadIntent.putExtra(DownloadService.EXTRA_CONNECTION_TIMEOUT, mConnectionTimeout);
		downloadIntent.putExtra(DownloadService.EXTRA_MAX_RETRIES, mMaxRetries);
		downloadIntent.putExtra(DownloadService.EXTRA_SEND_BROADCASTS, mSendBroadcasts);
		downloadIntent.putExtra(DownloadService.EXTRA_SHOW_NOTIFICATION_PROGRESS, mShowNotifications);
		downloadIntent.putExtra(DownloadService.EXTRA_STORE_IN_DATABASE, mStoreInDatabase);
		mContext.startService(downloadIntent);
	}

	/**
	 * Start to download the {@link DownloadInfo} objects specified in this {@link Downloader} 
	 */
	public void download() {
		// In service mode nothing is downloaded here; the settings are passed to DownloadService
		// as extras.
		if (mSendToService) {
			sendDownloadsToDownloadService();
		} else {
			if (mShowNotifications) {
				showOngoingNotification();
			}
			if (mShowProgressDialog) {
				startProgressDialog();
			}
			
			Thread downloadThread = new Thread() {
	
				@Override
				public void run() {
					// A Looper is prepared on this worker thread; callbacks still run on sHandler,
					// which is bound to the thread that loaded this class.
					Looper.prepare();
	
					// The downloader stays registered for the whole queue so static lookups such
					// as cancelDownloadByNotificationId can reach it. It is removed once the loop
					// ends.
					DOWNLOADERS.add(Downloader.this);
					
					downloadLoop:
					for (DownloadInfo downloadInfo : mDownloadList) {
						mDownloadInfo = downloadInfo;
						mCreatedDatabaseEntry = false;
						boolean isResuming = false;
						long downloadedAmount = 0;
						int errorCode = ErrorCodes.NO_ERRORS;
						// The counter is 1-based; it is incremented before sendStart so listeners
						// and the notification see "(n/total)".
						mCurrentDownload++;
						sendStart();
						// Files with no path go to the app's internal downloads directory under
						// the URL's file name.
						if (mDownloadInfo.downloadPath == null) {
							File downloadsDirectory = Paths.getInternalStorageSubDirectory(Paths.DIRECTORY_DOWNLOADS);
							mDownloadInfo.downloadPath = new File(downloadsDirectory, mDownloadInfo.getUrlFilename()).getAbsolutePath();
						}
						
						// Make sure we can write to SD Card if we are downloading to there
						if (mDownloadInfo.downloadPath.startsWith(Environment.getExternalStorageDirectory().getPath())) {
							if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
								mCurrentDownload = mDownloadList.size();
								sendError(ErrorCodes.ERRORED_STORAGE_NOT_WRITEABLE);
								break;
							}
						}
						final File actualDownloadDestination = new File(mDownloadInfo.downloadPath);
						// Data is written to a sibling file with DOWNLOAD_EXTENSION and only
						// renamed to the real path after it completes and passes the checksum, so
						// a partial file never appears at the real path.
						final File ourDownloadDestination = new File(mDownloadInfo.downloadPath + DOWNLOAD_EXTENSION);
						// Remove malformed filename: a plain file where the folder should be
						File ourFileParent = ourDownloadDestination.getParentFile();
						if (ourFileParent != null && ourFileParent.isFile()) {
							if (!ourFileParent.delete()) {
								Log.d(TAG, "Failed removing previous file");
								sendError(ErrorCodes.ERRORED_UNABLE_TO_WRITE);
								continue;
							}
						}
						if (ourFileParent != null && !ourFileParent.isDirectory()) {
							ourFileParent.mkdirs();
						}
						// Skip the download if the existing file already matches the checksum
						if (!TextUtils.isEmpty(mDownloadInfo.md5Sum) && actualDownloadDestination.exists()) {
							try {
								String md5 = MD5Checksum.getMD5Checksum(actualDownloadDestination.getAbsolutePath());
								if (md5.equals(mDownloadInfo.md5Sum)) {
									sendFinished();
									continue;
								}
							} catch (Exception e) {}
						}
						
						final URL url;
						try {
							url = new URL(mDownloadInfo.url);
						} catch (MalformedURLException e1) {
							Log.w(TAG, "Error with URL", e1);
							sendError(ErrorCodes.ERRORED_MALFORMED_URL);
							continue;
						}
						mDownloadInfo.numberOfTimesTried = 0;
						mDownloadInfo.downloadStartTime = System.currentTimeMillis();
						mDownloadInfo.downloadFinishedTime = -1;
						if (mStoreInDatabase) {
							storeDownloadInDatabase();
						}
						// Each pass is one connection attempt; numberOfTimesTried counts attempts,
						// so up to mMaxRetries + 1 connections are made (0 through mMaxRetries
						// inclusive). The loop also ends as soon as stopDownload is set.
						retryLoop:
						while (mDownloadInfo.numberOfTimesTried <= mMaxRetries && !mDownloadInfo.stopDownload) {
							
							// Timeouts and connection failures wait mConnectionTimeout
							// milliseconds before reconnecting. Any other error except a non-200
							// status ends the retry loop at once, because errorCode still holds
							// the previous pass's result here.
							if (errorCode == ErrorCodes.ERRORED_TIMEOUT || errorCode == ErrorCodes.ERRORED_UNABLE_TO_CONNECT) { // if we had a timed out connection when downloading, then sleep
								try {
									Log.d(TAG, "Sleeping to wait for possible reconnect");
									Thread.sleep(mConnectionTimeout);
								} catch (Exception e){}
							} else if (errorCode != ErrorCodes.ERRORED_NON_200_STATUS && errorCode != ErrorCodes.NO_ERRORS) { // NO_ERRORS here means it is the first connection
								break;
							}
							// A non-200 retry starts over from byte zero, so the partial file is
							// removed; otherwise the next pass would send a Range request for data
							// the server just refused.
							if (errorCode == ErrorCodes.ERRORED_NON_200_STATUS && ourDownloadDestination.exists()) { // if we had a non-200 status code, we will try again
								ourDownloadDestination.delete();						  // from the beginning so delete the file just in case
							}
							// Reset before the attempt so that a clean pass leaves NO_ERRORS and
							// the code after the loop treats it as success.
							errorCode = ErrorCodes.NO_ERRORS;
	
							mDownloadInfo.numberOfTimesTried++;
							HttpURLConnection connection = null;
							try {
								connection = (HttpURLConnection) url.openConnection();
								connection.setConnectTimeout(mConnectionTimeout);
								connection.setReadTimeout(READ_TIMEOUT);
							} catch (IOException e) {
								Log.e(TAG, "Connection error", e);
								errorCode = ErrorCodes.ERRORED_UNABLE_TO_CONNECT;
								continue;
							}
	
							// The length of the partial ".download" file is the resume offset; for
							// example, a 300000 byte partial file sends "Range: bytes=300000-".
							// Each pass looks again, since a failed pass or a 416 may have
							// deleted it.
							isResuming = ourDownloadDestination.exists();
							downloadedAmount = isResuming ? ourDownloadDestination.length() : 0;
							mDownloadInfo.downloadedAmount = downloadedAmount;
	
							try {
								connection.setRequestMethod("GET");
							} catch (ProtocolException e) {}
	
							if (isResuming) { // If a partial download already exists, skip ahead to where we need to start downloading
								connection.setRequestProperty("Range", "bytes=" + downloadedAmount + "-");
								connection.setDoInput(true);
							}
	
							try {
								int code = connection.getResponseCode();
								if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
									Log.w(TAG, "non 200 error code=" + code);
									// 416 means the requested range cannot be served, usually
									// because the partial file is already as long as or longer
									// than the remote file. Deleting it makes the next pass
									// download from the start.
									if (code == 416) { // If supposedly the file you have is the one online
										ourDownloadDestination.delete();			// (or the size you are attempting to download from online
									} 												//is less than the file you have) 
									// then delete the file because either the server does not support resuming downloads or something else happened
									errorCode = ErrorCodes.ERRORED_NON_200_STATUS;
									continue;
								} else {
									// With a Range request the server sends the length of the
									// remaining part, so the part already on disk is added. It is
									// -1 when the server sends no length, and stays so.
									mDownloadInfo.fileLength = connection.getContentLength();
									if (code == HttpURLConnection.HTTP_PARTIAL) {
										if (mDownloadInfo.fileLength != -1)
											mDownloadInfo.fileLength += downloadedAmount;
									} else {
										isResuming = false;
										mDownloadInfo.downloadedAmount = 0;
									}
								}
							} catch (SocketTimeoutException e) {
								errorCode = ErrorCodes.ERRORED_TIMEOUT;
								continue;
							} catch (IOException e) {
								errorCode = ErrorCodes.ERRORED_UNABLE_TO_CONNECT;
								continue;
							}
							// This compares the finished file against the reported content length
							// only; a length match is treated as already downloaded, and the
							// file is kept as it is.
							if (actualDownloadDestination.exists()) {
								if (actualDownloadDestination.length() == mDownloadInfo.fileLength) {
									Log.i(TAG, "Destination file is the same size as the download file. Skipping download...");
									connection.disconnect();
									mDownloadInfo.downloadFinishedTime = System.currentTimeMillis();
									sendFinished();
									continue downloadLoop;
								}
								actualDownloadDestination.delete();
							}
							// check if there is enough space before we continue
							StatFs statFs = new StatFs(ourDownloadDestination.getParent());
							// The cast to long happens before the multiply so that block count
							// times block size cannot overflow int on large volumes.
							long maxSpace = (long) statFs.getAvailableBlocks() * statFs.getBlockSize(); 
							if (maxSpace < mDownloadInfo.fileLength) {
								connection.disconnect();
								errorCode = ErrorCodes.ERRORED_NO_SPACE_LEFT_ON_DEVICE;
								break;
							}
							
							BufferedInputStream inputStream;
							try {
								inputStream = new BufferedInputStream(connection.getInputStream());
							} catch (IOException e) {
								errorCode = ErrorCodes.ERRORED_UNABLE_TO_CONNECT;
								continue;
							}
							
							BufferedOutputStream outputStream;
							try {
								if (isResuming) {
									outputStream = new BufferedOutputStream(new FileOutputStream(ourDownloadDestination, true));
								} else {
									outputStream = new BufferedOutputStream(new FileOutputStream(ourDownloadDestination));
								}
							} catch (IOException e) {
								errorCode = ErrorCodes.ERRORED_UNABLE_TO_WRITE;
								try {
									inputStream.close();
								} catch (IOException e1) {
								}
								break;
							}
							int bufferedData;
							while (true) {
								try {
									// mBuffer belongs to this Downloader, so downloads running at
									// once never share it.
									bufferedData = inputStream.read(mBuffer);
								} catch (IOException e) {
									// a failed read is retried after a pause
									errorCode = ErrorCodes.ERRORED_TIMEOUT;
									try {
										outputStream.close();
									} catch (IOException e1) {}
									// The output stream is closed but the partial file is kept, so
									// the next pass resumes from its current length after the
									// timeout sleep.
									continue retryLoop;
								}
								if (bufferedData > -1) {
									// On cancel the pass ends here; sendCancelled runs once,
									// after the retry loop.
									if (mDownloadInfo.stopDownload) {
										break;
									}
									try {
										outputStream.write(mBuffer, 0, bufferedData);
									} catch (IOException e) {
										errorCode = ErrorCodes.ERRORED_UNABLE_TO_WRITE;
										break;
									}
									mDownloadInfo.downloadedAmount += bufferedData;
									// downloadedAmount and fileLength both count the whole file,
									// the part resumed included. The multiply is done in long so
									// large files do not overflow, e.g. 5000000 * 100 / 20000000 =
									// 25. With no length known the percentage stays 0.
									int percentDone = mDownloadInfo.fileLength > 0
											? (int) (mDownloadInfo.downloadedAmount * 100L / mDownloadInfo.fileLength) : 0;
									// An update is posted only when the whole percentage changes,
									// which caps UI updates at about 101 per file.
									if (mDownloadInfo.percentDownloaded != percentDone) {
										if (!mDownloadInfo.stopDownload) {
											mDownloadInfo.percentDownloaded = percentDone;
											sendUpdate();
										} else {
											break;
										}
									}
								} else {
									break;
								}
							}
							try {
								outputStream.close();
							} catch (IOException e) {}
							try {
								inputStream.close();
							} catch (IOException e) {}
							// A normal end of stream, a write failure or a cancel all leave the
							// retry loop after one pass; only a read failure continues it.
							break;
						}
						// A cancel stops the whole queue, not just the current file.
						if (mDownloadInfo.stopDownload) {
							sendCancelled();
							break;
						}
						// An error moves on to the next file in the list instead of stopping the
						// queue.
						if (errorCode != ErrorCodes.NO_ERRORS) {
							sendError(errorCode);
							continue;
						}
						mDownloadInfo.downloadFinishedTime = System.currentTimeMillis();
						// The checksum is taken over the ".download" file before it is renamed, so
						// a mismatching file never replaces the real destination and is deleted.
						if (!TextUtils.isEmpty(mDownloadInfo.md5Sum)) {
							try {
								String md5 = MD5Checksum.getMD5Checksum(ourDownloadDestination.getAbsolutePath());
								if (!mDownloadInfo.md5Sum.equals(md5)) {
									sendError(ErrorCodes.ERRORED_CHECKSUM_DOESNT_MATCH);
									Log.i(TAG, "MD5 is " + md5 + " it should be " + mDownloadInfo.md5Sum);
									ourDownloadDestination.delete();
									continue;
								}
							} catch (Exception e) {
								Log.w(TAG, "Unable to compute MD5 checksum", e);
								sendError(ErrorCodes.ERRORED_CHECKSUM_DOESNT_MATCH);
								ourDownloadDestination.delete();
								continue;
							}
						}
						// The old file is deleted first because File.renameTo may fail when the
						// target already exists on some file systems.
						if (actualDownloadDestination.exists()) {
							actualDownloadDestination.delete();
						}
						ourDownloadDestination.renameTo(actualDownloadDestination);
						sendFinished();
					}
	
					DOWNLOADERS.remove(Downloader.this);
					if (mDownloadFinishedListener != null) {
						sHandler.post(new Runnable() {
							
							@Override
							public void run() {
								mDownloadFinishedListener.onFinished(Downloader.this);
							}
						});
					}
				}
			};
			downloadThread.start();
		}
	}

	/**
	 * 
	 * A class for listening to {@link Downloader} events
	 *
	 */
	public interface DownloadListener {
		/**
		 * If using a DownloadListener, this method is called when the download has finished
		 * 
		 * @param downloadInfo The current download info
		 * @param isLastDownload If this is the last download or not
		 */
		void onFinished(DownloadInfo downloadInfo, boolean isLastDownload);

		/**
		 * If using a DownloadListener, this method is called when the download has updated its progress
		 * 
		 * @param downloadInfo The current download info
		 * @param progress The current downloaded progress of the current download
		 */
		void onUpdate(DownloadInfo downloadInfo, int progress);

		/**
		 * If using a DownloadListener, this method is called when errors are found when downloading a file
		 * 
		 * @param downloadInfo The current download info
		 * @param errorCode The int code for which onErrored has been called.
		 * 					The error codes may be found in the static class {@link ErrorCodes}
		 */
		void onErrored(DownloadInfo downloadInfo, int errorCode);

		/**
		 * If using a DownloadListener, this method is called when a download starts
		 * 
		 * @param downloadInfo The current download info
		 * @param currentDownload The current download number
		 * @param downloadList The list of all to be downloaded
		 */
		void onStart(DownloadInfo downloadInfo, int currentDownload, List<DownloadInfo> downloadList);

		/**
		 * If using a DownloadListener, this method is called when a download is cancelled
		 * 
		 * @param downloadInfo The current download info
		 */
		void onDownloadCancelled(DownloadInfo downloadInfo);
	}

	/**
	 * A listener for when the {@link Downloader} has gone through its whole download list.
	 * This saves having to check and compare download numbers in the
	 * {@link DownloadListener#onFinished(DownloadInfo, boolean) onFinished} method.
	 *
	 */
	public interface DownloadFinishedListener {
		/**
		 * called when all downloads are finished
		 * @param downloader the Downloader that has finished
		 */
		void onFinished(Downloader downloader);
	}
	
	/**
	 * 
	 * A class with integers representing all errors that may be sent with {@link DownloadListener#onErrored(DownloadInfo, int)}
	 *
	 */
	public static class ErrorCodes {
		/**
		 * No Errors
		 */
		public static final int NO_ERRORS = -1;
		/**
		 * When the connection times out or reading from it fails
		 */
		public static final int ERRORED_TIMEOUT = 1;
		/**
		 * When the MD5 checksum for a downloaded file doesn't match the given at initialization
		 */
		public static final int ERRORED_CHECKSUM_DOESNT_MATCH = 2;
		/**
		 * When the HttpURLConnection cannot be initialized
		 */
		public static final int ERRORED_UNABLE_TO_CONNECT = 3;
		/**
		 * When the device has no space left to write to
		 */
		public static final int ERRORED_NO_SPACE_LEFT_ON_DEVICE = 4;
		/**
		 * When the sdcard cannot be written to (for external download destinations)
		 */
		public static final int ERRORED_STORAGE_NOT_WRITEABLE = 5;
		/**
		 * When the output stream cannot be written to
		 */
		public static final int ERRORED_UNABLE_TO_WRITE = 6;
		/**
		 * When the output path was a directory instead of a file
		 */
		public static final int ERRORED_OUTPUT_FILE_IS_FOLDER = 7;
		/**
		 * When the HTTP status code was not 200/206
		 */
		public static final int ERRORED_NON_200_STATUS = 8;
		/**
		 * When the url was malformed
		 */
		public static final int ERRORED_MALFORMED_URL = 9;
	}

	/**
	 * 
	 * Broadcast actions sent for download events
	 *
	 */
	public static final class Actions {
		/**
		 * A download has errored
		 */
		public static final String DOWNLOAD_ERROR = "com.valdaza.apps.DOWNLOAD_ERROR";
		/**
		 * A download has started
		 */
		public static final String DOWNLOAD_STARTED = "com.valdaza.apps.DOWNLOAD_STARTED";
		/**
		 * A download has finished
		 */
		public static final String DOWNLOAD_FINISHED = "com.valdaza.apps.DOWNLOAD_FINISHED";
		/**
		 * A download has updated its progress
		 */
		public static final String DOWNLOAD_UPDATED = "com.valdaza.apps.DOWNLOAD_UPDATED";
		/**
		 * A download has been cancelled
		 */
		public static final String DOWNLOAD_CANCELLED = "com.valdaza.apps.DOWNLOAD_CANCELLED";
	}
	
	/**
	 * Intent extras used in the download broadcasts and intents
	 * 
	 * <br /> <br /> <b> Available Extras</b>
	 * <ul>
	 * <li>{@link #DOWNLOAD_INFO}</li>
	 * <li>{@link #DOWNLOAD_LIST}</li>
	 * <li>{@link #ERROR_CODE}</li>
	 * <li>{@link #DOWNLOAD_PROGRESS}</li>
	 * <li>{@link #NOTIFICATION_ID}</li>
	 * </ul>
	 */
	public static final class Extras {
		/**
		 * The {@link DownloadInfo} for the broadcasted update
		 */
		public static final String DOWNLOAD_INFO = "com.valdaza.apps.DOWNLOAD_INFO";
		/**
		 * The whole {@link DownloadInfo} list of downloads
		 */
		public static final String DOWNLOAD_LIST = "com.valdaza.apps.DOWNLOAD_LIST";
		/**
		 * An error code if the broadcasted update is {@link Actions#DOWNLOAD_ERROR}
		 * @see ErrorCodes
		 */
		public static final String ERROR_CODE = "com.valdaza.apps.ERROR_CODE";
		/**
		 * The progress extra of a {@link Actions#DOWNLOAD_UPDATED} broadcast
		 */
		public static final String DOWNLOAD_PROGRESS = "com.valdaza.apps.DOWNLOAD_PROGRESS";
		/**
		 * The notification id of the download
		 */
		public static final String NOTIFICATION_ID = "com.valdaza.apps.NOTIFICATION_ID";
	}

}
