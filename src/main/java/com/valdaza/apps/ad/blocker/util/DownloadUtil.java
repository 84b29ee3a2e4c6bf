/*
 * Downloads one URL, or a queue of [url, destination path] pairs one after another, behind a
 * single non-cancelable progress dialog whose only button stops the current transfer. Each
 * transfer runs a Downloader on its own thread, and that Downloader sends status messages to
 * mHandler. On a finish message the handler starts the next queued item; on an error or abort
 * message it deletes the partial file. When the queue ends or a transfer fails, it dismisses the
 * dialog and notifies the listener. mItems and mPosition are shared between download(List) and the
 * handler and hold the queue's progress.
 */
package com.valdaza.apps.ad.blocker.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.valdaza.apps.ad.blocker.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.download.util.Downloader;

import java.io.File;
import java.util.List;

public class DownloadUtil {

	/**
	 * Message code the handler sends to itself once a final outcome is reached, so the dialog is
	 * dismissed in a later message pass.
	 */
	private static final int DISMISS_PROGRESS = 0;

	private Context mContext;
	private int mThemeId;
	private Downloader mDownloader;
	private EasyDialog mPbarDialog;
	private String mDlPath;
	private DownloadListener mDownloadListener;

	/**
	 * Index into mItems of the transfer in progress; reset to 0 by download(List) and advanced on
	 * each finish message.
	 */
	private int mPosition = 0;
	private List<String[]> mItems;

	public DownloadUtil(Context context, int themeId) {
		mContext = context;
		mThemeId = themeId;
	}

	public DownloadUtil(Context context) {
		this(context, EasyDialog.THEME_HOLO);
	}

	public void setDownloadListener(DownloadListener listener) {
		mDownloadListener = listener;
	}

	public void download(List<String[]> items) {
		mPosition = 0;
		mItems = items;		

		String url = items.get(mPosition)[0];
		String dlPath = items.get(mPosition)[1];

		String name = url.substring(url.lastIndexOf("/") + 1);
		
		download(name, url, dlPath);
	}

	/**
	 * mDlPath records the most recent destination, which the handler deletes on failure and
	 * reports on finish. The dialog is built on the first call and reused by later queued calls,
	 * which only reset its text and bar to 0 of 100.
	 */
	public void download(String name, String url, String dlPath) {

		String fileName = dlPath.substring(dlPath.lastIndexOf("/") + 1);
		mDlPath = dlPath;

		if (mPbarDialog == null) {
			mPbarDialog = new EasyDialog.Builder(mContext, mThemeId)
			.setCanceledOnTouchOutside(false).setCancelable(false)
			.setIcon(R.drawable.download)
			.setTitle(R.string.please_wait)
			.setMessage(mContext.getString(R.string.dm_downloading, name))
			.setTitleBarProgress(true)
			.setHorizontalProgress(100, 0, fileName)
			.setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Stops whichever Downloader mDownloader holds at the time of the click; each
					// download call replaces it.
					mDownloader.stopDownload();
				}
			})
			.show();

		} else {
			mPbarDialog.getMessageText().setText(
					mContext.getString(R.string.dm_downloading, name));
			mPbarDialog.setProgress(100, 0);
			mPbarDialog.updateProgress(100, 0, name);
		}

		// Set up only after the dialog exists, so the cancel button always has a downloader to
		// stop.
		mDownloader = new Downloader(url, dlPath);
		mDownloader.setHandler(mHandler);
		new Thread(mDownloader).start();
	}
	
	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that built
	 * this DownloadUtil; listener calls and dialog updates happen there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISMISS_PROGRESS:
				if (mPbarDialog != null)
					mPbarDialog.dismiss();
				break;
			// Download status message from the Downloader; arg2 holds the status
			case Downloader.STATUS_UPDATE:
				switch (msg.arg2) {
				case Downloader.DOWNLOAD_FINISHED:
					// Advance the queue. A single download(name, url, dlPath) call leaves mItems
					// null, so it goes straight to the else branch. For a two-item queue, the
					// first finish starts item 1 and the second one ends the queue.
					mPosition++;
					if (mItems != null && mPosition < mItems.size()) {
						String url = mItems.get(mPosition)[0];
						String dlPath = mItems.get(mPosition)[1];
						String name = url.substring(url.lastIndexOf("/") + 1);
						download(name, url, dlPath);
					} else {
						// Clearing the queue means a later single download is not treated as part
						// of this one.
						mItems = null;
						mHandler.sendEmptyMessage(DISMISS_PROGRESS);
						if (mDownloadListener != null)
							mDownloadListener.OnFinished(mDlPath);
					}
					break;
				case Downloader.ERROR_OCCURRED:
					// Remove the partial file left at the latest destination before reporting the
					// error.
					new File(mDlPath).delete();
					mHandler.sendEmptyMessage(DISMISS_PROGRESS);
					if (mDownloadListener != null)
						mDownloadListener.OnDownloadError(mDownloader.getErrorMsg());
					break;
				case Downloader.DOWNLOAD_ABORTED:
					new File(mDlPath).delete();
					mHandler.sendEmptyMessage(DISMISS_PROGRESS);
					if (mDownloadListener != null)
						mDownloadListener.OnCancelled();
					break;
				case Downloader.PROGRESS_CHANGED:
					// Each PROGRESS_CHANGED message advances the bar once.
					if (mPbarDialog != null)
						mPbarDialog.incrementProgress();
					break;
				}
				break;
			}
		}
	};

	/**
	 * Callbacks run on mHandler's thread.
	 */
	public interface DownloadListener {
		public void OnFinished(String dlPath);
		public void OnDownloadError(String errorMessage);
		public void OnAborted();
		public void OnCancelled();
	}
}
