/*
 * Runs one HTTP GET on the calling thread and streams the body to a file, reporting through a
 * Handler with messages whose what is STATUS_UPDATE, arg1 the id and arg2 the status. setHandler
 * and setId must be called before run, since every report goes through the handler. The read loop
 * checks a volatile stop flag set from another thread and posts progress only when the whole
 * percentage changes. Failures, including a non-200 reply, a missing length or a short body,
 * become ERROR_OCCURRED messages, with the text kept for getErrorMsg.
 */
package com.valdaza.download.util;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader implements Runnable {
	
	private static final int MAX_BUFFER = 10240;
	/**
	 * Sent as Message.what; the four status constants below travel in arg2 under it.
	 */
	public static final int STATUS_UPDATE = 153;
	public static final int ERROR_OCCURRED = 0;
	public static final int PROGRESS_CHANGED = 1;
	public static final int DOWNLOAD_FINISHED = 2;
	public static final int DOWNLOAD_ABORTED = 3;

	private String url;
	private String filename;
	private String errMsg = "";
	private Handler handler;
	private int progress = -1;
	/**
	 * Written by stopDownload from another thread and read by the loop on the download thread;
	 * volatile makes the write visible there.
	 */
	private volatile boolean stopDownload = false;
	private int id = 0;
	
	public Downloader(String i_url, String i_filename) {
		this.url = i_url;
		this.filename = i_filename;
	}
	
	public Downloader setHandler(Handler i_handler) {
		this.handler = i_handler;
		return this;
	}
	
	/**
	 * Downloads the file with given url and writes to it with given filename
	 * 
	 * @param i_url
	 * *url of file to be downloaded in std url format
	 * @param i_filename
	 * *filename where to write the file to
	 */
	private void download(String i_url, String i_filename) {
		InputStream input = null;
		FileOutputStream fos = null;
		File file;
		long dl_size = 0;
		long fileLength = 0;
		byte[] buffer = new byte[MAX_BUFFER];
		int numread;
		
		try {
			file = new File(i_filename);
			if(!file.exists()) {
				// getAbsoluteFile gives a bare file name a parent directory to create.
				file.getAbsoluteFile().getParentFile().mkdirs();
			}
			URL urlObj = new URL(i_url);
			HttpURLConnection conn = (HttpURLConnection) urlObj
					.openConnection();
			conn.connect();
			int resp_code = conn.getResponseCode();
			// Any status other than 200, such as 206 or 404, is raised as an error whose message
			// carries the code.
			if(resp_code != HttpURLConnection.HTTP_OK) {
				throw new Exception("Invalid response code: " + resp_code);
			}
			fileLength = conn.getContentLength();
			// getContentLength returns -1 when the server sends no length, so bodies of unknown
			// size are rejected; the length is also the divisor for progress.
			if(fileLength < 1) {
				throw new Exception("Invalid content length!");
			}
			input = conn.getInputStream();
			while(true) {
				numread = input.read(buffer);
				if(numread == -1) {
					break;
				} else if(stopDownload) {
					break;
				}
				// The file is opened only when the first bytes arrive, so a failure before that
				// creates no file here; opening also posts the 0% progress message.
				if(fos == null) {
					file.createNewFile();
					fos = new FileOutputStream(file);
					setProgress(0);
				}
				fos.write(buffer, 0, numread);
				dl_size += numread;
				// With fileLength 20480 and two full 10240-byte reads, the first gives 50
				// (PROGRESS_CHANGED) and the second 100, which posts DOWNLOAD_FINISHED from inside
				// the loop; 100L keeps the product in long range.
				setProgress((int) (100L * dl_size / fileLength));
			}
			if(stopDownload) {
				handler.obtainMessage(STATUS_UPDATE, id, DOWNLOAD_ABORTED).sendToTarget();
			} else {
				if(dl_size != fileLength) {
					throw new Exception("Download incomplete!");
				}
				setProgress(100);
			}
		} catch(Exception e) {
			// Any exception from the try block ends up here, its message saved and an
			// ERROR_OCCURRED message posted.
			setErrorMsg(e.getMessage());
		} finally {
			if(fos != null) {
				try {
					fos.close();
				} catch(IOException e) {
					setErrorMsg(e.getMessage());
				}
			}
			if(input != null) {
				try {
					input.close();
				} catch(IOException e) {
					setErrorMsg(e.getMessage());
				}
			}
		}
	}
		
	private void setProgress(int p) {
		// Only a change of whole percentage is posted, so a file sends at most 101 progress
		// messages however many chunks it has.
		if(progress != p) {
			progress = p;
			handler.obtainMessage(STATUS_UPDATE, id,
					(p < 100 ? PROGRESS_CHANGED : DOWNLOAD_FINISHED)).sendToTarget();
		}
	}
		
	public int getProgress() {
		return progress;
	}
		
	private void setErrorMsg(String msg) { 
		errMsg = msg;
		handler.obtainMessage(STATUS_UPDATE, id, ERROR_OCCURRED).sendToTarget();
	}
		
	public String getErrorMsg() {
		return errMsg;
	}
	
	@Override
	public void run() {
		// Clears progress and the stop flag before each run of the download.
		progress = -1;
		stopDownload = false;
		download(url, filename);
	}
	
	public void stopDownload() {
		stopDownload = true;
	}
		
	public void setId(int i_id) {
		this.id = i_id;
	}
}
