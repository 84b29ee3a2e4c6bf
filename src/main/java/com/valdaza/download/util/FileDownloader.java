package com.valdaza.download.util;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;

import com.valdaza.apps.util.file.MD5Checksum;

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

/**
 * This class will allow the downloading of a file to any desired path provided
 * that the app has the needed permissions
 * 
 */
public class FileDownloader {
	private static final String TAG = "Downloader";

	/**
	 * Each instance has a buffer of its own, so downloads running at once never share it.
	 */
	private final byte[] mBuffer = new byte[1024000];

	// How long before we give up on connecting
	private static final int CONNECTION_TIMEOUT = 10000;
	// How long before we give up on reading
	private static final int READ_TIMEOUT = 120000;

	/**
	 * Created when the class first loads, so the listener callbacks run on the looper of whichever
	 * thread first touched this class.
	 */
	private static Handler handler = new Handler();

	// Extension used for file being downloaded
	private static final String DOWNLOAD_EXTENSION = ".download";
	
	/**
	 * Error codes passed to DownloadListener.onErrored. Only timeout, unable to connect and
	 * non-200 status lead to a retry.
	 */
	public static final int ERRORED_TIMEOUT = 1;
	public static final int ERRORED_CHECKSUM_DOESNT_MATCH = 2;
	public static final int ERRORED_UNABLE_TO_CONNECT = 3;
	public static final int ERRORED_NO_SPACE_LEFT_ON_DEVICE = 4;
	public static final int ERRORED_STORAGE_NOT_WRITEABLE = 5;
	public static final int ERRORED_UNABLE_TO_WRITE = 6;
	public static final int ERRORED_OUTPUT_FILE_IS_FOLDER = 7;
	public static final int ERRORED_NON_200_STATUS = 8;
	public static final int ERRORED_MALFORMED_URL = 9;

	public interface DownloadListener {
		void onStart(DownloadInfo info);

		void onErrored(DownloadInfo info, int errorType);

		void onDownloadCancelled(DownloadInfo info);

		void onDownloadCheckingMD5Sum(DownloadInfo info);

		void onFinished(DownloadInfo info);

		void onUpdate(DownloadInfo info, int percentage);
	}

	private DownloadInfo mDownloadInfo;
	private DownloadListener mDownloadListener;
	/**
	 * Tries are counted in DownloadInfo.numberOfTimesTried, once each, so a failing download gets
	 * this many new attempts after the first.
	 */
	private int mMaxRetries = 80; // If connection fails it will retry up to 80
									// times
	private int mProgress = 0;

	public FileDownloader(String url, String downloadPath,
			DownloadListener listener) {
		this(new DownloadInfo(url, downloadPath), listener);
	}

	public FileDownloader(String url, String downloadPath, String md5Sum,
			DownloadListener listener) {
		this(new DownloadInfo(url, downloadPath, md5Sum), listener);
	}

	public FileDownloader(DownloadInfo downloadInfo, DownloadListener listener) {
		mDownloadInfo = downloadInfo;
		mDownloadListener = listener;
	}

	public void setMaxRetries(int maxRetries) {
		mMaxRetries = maxRetries;
	}

	public void stopDownload() {
		mDownloadInfo.stopDownload = true;
	}

	/**
	 * @return true if a download is in progress
	 */
	public boolean isDownloading() {
		return mDownloadInfo.isDownloading;
	}

	/**
	 * A retryable error starts a fresh download thread and returns without telling the listener.
	 * The listener hears onErrored only once the retries run out or the error is not retryable.
	 */
	private void sendError(final int errorCode) {

		if (errorCode == ERRORED_TIMEOUT
				|| errorCode == ERRORED_UNABLE_TO_CONNECT
				|| errorCode == ERRORED_NON_200_STATUS) {
			if (errorCode == ERRORED_TIMEOUT
					|| errorCode == ERRORED_UNABLE_TO_CONNECT) {
				// Sleep a bit in hopes the internet will come back up
				try {
					Log.d(TAG, "Sleeping to wait for possible reconnect");
					// Timeouts and connect failures wait CONNECTION_TIMEOUT (10 s) before
					// retrying. A non-200 status retries at once.
					Thread.sleep(CONNECTION_TIMEOUT);
				} catch (Exception e) {
					Log.d(TAG, "Unable to sleep thread");
				}
			}

			// Retry errors are raised from inside the download thread, so the next attempt runs on
			// a new thread while the old one ends.
			if (mDownloadInfo.numberOfTimesTried <= mMaxRetries) {
				Log.i(TAG, "Connection timed out. Trying to re-download the file...");
				download();
				return;
			}
		}

		mDownloadInfo.isDownloading = false;

		handler.post(new Runnable() {
			public void run() {
				mDownloadListener.onErrored(mDownloadInfo, errorCode);
			}
		});
	}

	private void sendFinished() {
		mDownloadInfo.isDownloading = false;
		handler.post(new Runnable() {
			public void run() {
				mDownloadListener.onFinished(mDownloadInfo);
			}
		});
	}

	private void sendStart() {
		mDownloadInfo.isDownloading = true;
		handler.post(new Runnable() {
			public void run() {
				mDownloadListener.onStart(mDownloadInfo);
			}
		});
	}

	private void sendCancelled() {
		mDownloadInfo.isDownloading = false;
		handler.post(new Runnable() {
			public void run() {
				mDownloadListener.onDownloadCancelled(mDownloadInfo);
			}
		});
	}

	private void sendUpdate(final int progress) {
		handler.post(new Runnable() {
			public void run() {
				mDownloadListener.onUpdate(mDownloadInfo, progress);
			}
		});
	}

	private void sendCheckingMD5Sum() {
		handler.post(new Runnable() {
			public void run() {
				mDownloadListener.onDownloadCheckingMD5Sum(mDownloadInfo);
			}
		});
	}

	/**
	 * Each call starts a new thread. The partial file with DOWNLOAD_EXTENSION is only renamed to
	 * downloadPath after it is complete and, if an MD5 sum was given, after it matches.
	 */
	public void download() {
		final Thread downloadThread = new Thread() {
			public void run() {

				// Prepares a looper on the worker thread.
				Looper.prepare();

				boolean shouldStartAtTheEndOfDownloadFile = false;
				long startAtLocation = 0;

				// Each attempt, the first and every retry, is counted here once.
				mDownloadInfo.numberOfTimesTried++;

				// Check if the storage is writeable before even trying to
				// download
				if (mDownloadInfo.downloadPath.startsWith(Environment
						.getExternalStorageDirectory().getPath())) {
					if (!Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						sendError(ERRORED_STORAGE_NOT_WRITEABLE);
						return;
					}
				}

				File actualDownloadDestination = new File(
						mDownloadInfo.downloadPath);
				File ourDownloadDestination = new File(
						mDownloadInfo.downloadPath + DOWNLOAD_EXTENSION);

				// Does the parent folder exist as a file?
				File ourParentFile = ourDownloadDestination.getParentFile();
				// This only runs when the parent path is an existing plain file, which would block
				// mkdirs, so that file is removed.
				if (ourParentFile != null && ourParentFile.isFile()) {
					if (!ourParentFile.delete()) {
						sendError(ERRORED_UNABLE_TO_WRITE);
						return;
					}
				}

				// Create any needed folders (if needed)
				ourDownloadDestination.getParentFile().mkdirs();

				// If the output file already exist check the MD5Sum first to
				// avoid downloading the file if it already exists
				if (mDownloadInfo.md5Sum != null
						&& actualDownloadDestination.exists()) {
					// If the finished file already matches the expected MD5, nothing is fetched.
					// If hashing fails, the download goes ahead.
					try {
						if (MD5Checksum.getMD5Checksum(
								actualDownloadDestination.getAbsolutePath())
								.equals(mDownloadInfo.md5Sum)) {
							sendFinished();
							return;
						}
					} catch (Exception e) {
						Log.e(TAG,
								"Failed verifying md5sum on "
										+ actualDownloadDestination, e);
					}
				}

				// The URL to download
				URL url = null;

				try {
					url = new URL(mDownloadInfo.url);
				} catch (MalformedURLException e) {
					Log.w(TAG, e);
					sendError(ERRORED_MALFORMED_URL);
					return;
				}

				HttpURLConnection httpConnection = null;
				try {
					httpConnection = (HttpURLConnection) url.openConnection();
					httpConnection.setConnectTimeout(CONNECTION_TIMEOUT);
					httpConnection.setReadTimeout(READ_TIMEOUT);
				} catch (IOException e) {
					sendError(ERRORED_UNABLE_TO_CONNECT);
					return;
				}

				// Any leftover partial file is resumed from its current length. For example, 4000
				// existing bytes lead to the request header "Range: bytes=4000-".
				if (ourDownloadDestination.exists()) {
					shouldStartAtTheEndOfDownloadFile = true;
					startAtLocation = ourDownloadDestination.length();
				}
				mDownloadInfo.downloadedAmount = startAtLocation;

				try {
					httpConnection.setRequestMethod("GET");
				} catch (ProtocolException e2) {
					// This shouldn't happen since it is a valid request method
					e2.printStackTrace();
				}

				if (shouldStartAtTheEndOfDownloadFile) {
					httpConnection.setRequestProperty("Range", "bytes="
							+ startAtLocation + "-");
					httpConnection.setDoInput(true);
				}

				try {
					int code = httpConnection.getResponseCode();
					if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
						// A 416 status means the resume offset is at or past the end, so the
						// partial file is dropped and the retry starts from zero.
						if (code == 416) { // We tried to resume, but the file
											// is already done
							ourDownloadDestination.delete();
						}
						sendError(ERRORED_NON_200_STATUS);
						Log.w(TAG, "non 200 error code=" + code);
						return;
					}

					// With a Range request this is the remaining length, so the part already on
					// disk is added; it is -1 when the server sends no length, and stays so.
					mDownloadInfo.fileLength = httpConnection
							.getContentLength();
					if (code == HttpURLConnection.HTTP_PARTIAL && mDownloadInfo.fileLength != -1)
						mDownloadInfo.fileLength += startAtLocation;
				} catch (SocketTimeoutException e) {
					sendError(ERRORED_TIMEOUT);
					return;
				} catch (IOException e1) {
					sendError(ERRORED_UNABLE_TO_CONNECT);
					return;
				}

				if (actualDownloadDestination.exists()) {
					// Same length is taken as the same file, without hashing. Any other existing
					// file is deleted before the new one is written.
					if (actualDownloadDestination.length() == mDownloadInfo.fileLength) {
						Log.i(TAG,
								"destination file is the same size as the download file. Skipping download..");
						sendFinished();
						return;
					} else {
						actualDownloadDestination.delete();
					}
				}

				// Verify if enough space on the device exist
				StatFs statFs = new StatFs(ourDownloadDestination.getParent());
				// The block count is cast to long before multiplying so large volumes do not
				// overflow int.
				long availableBytes = ((long) statFs.getAvailableBlocks())
						* statFs.getBlockSize();

				if (availableBytes < mDownloadInfo.fileLength) {
					httpConnection.disconnect();
					sendError(ERRORED_NO_SPACE_LEFT_ON_DEVICE);
				} else {
					BufferedInputStream reader = null;
					try {
						reader = new BufferedInputStream(
								httpConnection.getInputStream());
					} catch (IOException e) {
						sendError(ERRORED_UNABLE_TO_CONNECT);
						return;
					}

					BufferedOutputStream writer;
					try {
						if (shouldStartAtTheEndOfDownloadFile)
							writer = new BufferedOutputStream(
									new FileOutputStream(
											ourDownloadDestination, true));
						else
							// Overwrite existing file
							writer = new BufferedOutputStream(
									new FileOutputStream(ourDownloadDestination));
					} catch (IOException e1) {
						sendError(ERRORED_UNABLE_TO_WRITE);
						try {
							reader.close();
						} catch (IOException e) {
						}
						return;
					}

					// Retries reach this point with isDownloading already true, so the listener
					// gets onStart only once per download.
					if (!mDownloadInfo.isDownloading)
						sendStart();

					int count;
					boolean writeFailed = false;
					try {
						while ((count = reader.read(mBuffer)) > -1) {
							// Stopping is checked after each read, so the bytes just read are
							// thrown away and the partial file stays resumable.
							if (mDownloadInfo.stopDownload) {
								break;
							}
							try {
								writer.write(mBuffer, 0, count);
							} catch (IOException e) {
								sendError(ERRORED_UNABLE_TO_WRITE);
								writeFailed = true;
								break;
							}

							mDownloadInfo.downloadedAmount += count;

							// Calculate percentage; with no length known it stays 0
							int progress = mDownloadInfo.fileLength > 0
									? (int) ((mDownloadInfo.downloadedAmount * 100) / mDownloadInfo.fileLength) : 0;
							// Only changes in the whole percentage are sent. For example, 512000
							// of 2048000 bytes gives 25.
							if (mProgress != progress) {
								Log.i(TAG,
										"Count: " + count + " progress: "
												+ progress + " length: "
												+ mDownloadInfo.fileLength
												+ " amount: "
												+ mDownloadInfo.downloadedAmount);
								mProgress = progress;
								sendUpdate(progress);
							}
						}
					} catch (IOException e1) {
						// A read failure in the middle of the transfer is reported as a timeout,
						// so it is retried and the partial file is resumed.
						sendError(ERRORED_TIMEOUT);
						try {
							writer.close();
						} catch (IOException e) {
						}
						return;
					}

					if (writeFailed) {
						try {
							reader.close();
						} catch (IOException e) {
						}
						return;
					}

					try {
						writer.close();
					} catch (IOException e) {
					}
					try {
						reader.close();
					} catch (IOException e) {
					}

					// Keep the partial file so the download can be resumed
					if (mDownloadInfo.stopDownload) {
						sendCancelled();
						return;
					}

					if (mDownloadInfo.md5Sum != null) {
						sendCheckingMD5Sum();
						String fileMd5Sum = null;
						try {
							fileMd5Sum = MD5Checksum
									.getMD5Checksum(ourDownloadDestination
											.getAbsolutePath());
						} catch (Exception e) {
							Log.e(TAG, "", e);
						}
						// A null digest from a failed hash never matches, so a hashing failure
						// counts as a checksum mismatch.
						if (!mDownloadInfo.md5Sum.equals(fileMd5Sum)) {
							sendError(ERRORED_CHECKSUM_DOESNT_MATCH);
							Log.i(TAG, "MD5 is " + fileMd5Sum
									+ " it should be " + mDownloadInfo.md5Sum);
							// Delete the damaged file
							ourDownloadDestination.delete();
							return;
						}
					}

					if (actualDownloadDestination.exists())
						actualDownloadDestination.delete();
					// The rename result is not checked, so onFinished follows even if the rename
					// failed.
					ourDownloadDestination.renameTo(actualDownloadDestination);

					sendFinished();
				}
			}
		};
		downloadThread.start();
	}
}
