/*
 * Starts file downloads on new background threads and passes their progress to a DownloadListener.
 * download() creates the target directory, builds a Downloader tagged with a rising id and starts
 * it; the Downloader posts status messages to mHandler, which drops those from older downloads,
 * deletes the partial file on cancel or error, and calls the matching listener method. The url,
 * path and listener can be given in a constructor or set later, and stopDownload asks the current
 * Downloader to halt.
 */
package com.valdaza.download.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;

public class DownloadUtil {
	
	private Downloader mDownloader;
	private String mUrl;
	private String mDlPath;
	private DownloadListener mDownloadListener;
	/**
	 * Starts at 0 and is raised before each start, so the first download has id 1 and a message
	 * carrying 0 never matches.
	 */
	private int mDownloadId;
	
	public DownloadUtil() {
		
	}
	
	public DownloadUtil(String url, File dlPath) {
		this(url, dlPath.getAbsolutePath());
	}
	
	public DownloadUtil(String url, String dlPath) {
		this(url, dlPath, null);
	}
	
	public DownloadUtil(String url, File dlPath, DownloadListener listener) {
		this(url, dlPath.getAbsolutePath(), listener);
	}
	
	public DownloadUtil(String url, String dlPath, DownloadListener listener) {
		mUrl = url;
		mDlPath = dlPath;
		mDownloadListener = listener;
	}
	
	public void setDownloadListener(DownloadListener listener) {
		mDownloadListener = listener;
	}
	
	public Downloader getDownloader() {
		return mDownloader;
	}

	/**
	 * Does nothing before the first download(); afterwards it flags only the latest Downloader,
	 * whose loop ends after its current read and reports DOWNLOAD_ABORTED.
	 */
	public void stopDownload() {
		if (mDownloader != null) {
			mDownloader.stopDownload();
		}
	}
	
	public void download() {
	    // Without a url or path the call returns at once and the listener hears nothing, not even
	    // onStart.
	    if (mUrl == null || mDlPath == null) return;
	    if (mDownloadListener != null) {
	    	mDownloadListener.onStart();
	    }
	    // The parent directory is made here so the download thread can create the file; a bare
	    // file name has no parent, so nothing is made.
	    File dl = new File(mDlPath);
	    File dlDir = dl.getParentFile();
	    if (dlDir != null && !dlDir.exists()) {
	    	dlDir.mkdirs();
	    }
	    // Each call makes a fresh Downloader with the next id, so stopDownload and the listener
	    // only follow the most recent one.
	    mDownloader = new Downloader(mUrl, mDlPath);
	    mDownloader.setHandler(mHandler);
	    // Pre-increment gives the new Downloader the value mDownloadId now holds, which
	    // handleMessage compares with msg.arg1.
	    mDownloader.setId(++mDownloadId);
	    Log.i(DownloadUtil.class.getSimpleName(), "downloading: " + mUrl + " to " + mDlPath);
	    // The thread itself is not kept; stopping goes through the flag on mDownloader.
	    new Thread(mDownloader).start();
	}

	/**
	 * Replaces the stored url and path, so later messages and file deletions refer to this new
	 * target.
	 */
	public void download(String url, String dlPath) {
		mUrl = url;
		mDlPath = dlPath;
		download();
	}

	/**
	 * Messages come from the download thread; the handler runs the listener callbacks on the
	 * thread that built this object. Those of an earlier download, whose id is not the latest,
	 * are dropped: mDlPath and mDownloader are the latest download's.
	 */
	private Handler mHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            // msg.arg1 carries the sender's id and msg.arg2 the status; after two downloads
	            // started in a row, messages from id 1 are ignored once id 2 exists.
	            if (msg.arg1 != mDownloadId) return;
	            switch (msg.what) {
	                case Downloader.STATUS_UPDATE:
	                    switch (msg.arg2) {
	                        case Downloader.PROGRESS_CHANGED:
	                            if (mDownloadListener != null) {
	                            	mDownloadListener.onProgressUpdate();
	                            }
	                            break;
	                        case Downloader.DOWNLOAD_FINISHED:
	                            if (mDownloadListener != null) {
	                            	mDownloadListener.onFinished(mDlPath);
	                            }
	                            break;
	                        case Downloader.DOWNLOAD_ABORTED:
	                            (new File(mDlPath)).delete();
	                            if (mDownloadListener != null) {
	                            	mDownloadListener.onCancelled();
	                            }
	                            break;
	                        case Downloader.ERROR_OCCURRED:
	                            (new File(mDlPath)).delete();
	                            if (mDownloadListener != null) {
	                            	// Because the id check passed, mDownloader is the Downloader
	                            	// that sent this message, so its saved error text is the one
	                            	// passed on.
	                            	mDownloadListener.onDownloadError(mDownloader.getErrorMsg());
	                            }
	                            break;
	                    }
	                    break;
	            }
	        }
	 };
	    
	public interface DownloadListener {
		void onStart();
	    void onFinished(String filepath);
	    void onProgressUpdate();
	    void onCancelled();
	    void onDownloadError(String error);
	    void onAborted();
	}
}
