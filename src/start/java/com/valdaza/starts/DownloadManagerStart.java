package com.valdaza.starts;

import android.app.Activity;

import com.valdaza.apps.util.download.DownloadInfo;
import com.valdaza.apps.util.download.Downloader;
import com.valdaza.apps.util.download.activities.ManageDownloadsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;


/**
 * Example of the download manager: downloads two files from the server stand-in with its
 * progress dialog, notifications and database, then opens its list of downloads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadManagerStart {

	@Test
	public void start() throws Exception {
		// Mounts storage and registers the disk before any download looks at free space.
		File dir = Screen.prepareDownloads(new File("target/downloads").getAbsoluteFile());
		// Removed so that every run downloads it again.
		new File(dir, "notes.txt").delete();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// the server sends the first file slowly, so that its progress shows
		Downloader downloader = new Downloader(
				new DownloadInfo("notes.txt", "https://site.example/files/notes.txt?slow",
						new File(dir, "notes.txt").getPath(), null),
				new DownloadInfo("http://site.example/favicon.ico", new File(dir, "favicon.ico").getPath()))
				.showProgressDialog(activity).showStatusbarNotifications(activity)
				.storeDownloadsInDatabase(activity).sendBroadcastsWith(activity);
		downloader.download();
		// The first file is sent slowly, so the dialog is still showing progress here.
		Screen.settle(1500);
		Screen.show(activity, "download-progress");
		// No time limit: this loops until both files are done.
		while (!downloader.isFinishedDownloading()) {
			Screen.settle(200);
		}
		// Opened only after every download has finished.
		Activity list = Robolectric.buildActivity(ManageDownloadsActivity.class).setup().get();
		Screen.settle(1000);
		Screen.show(list, "manage-downloads");
	}
}
