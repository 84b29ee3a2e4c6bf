/*
 * Shows a translucent yes/no dialog asking whether to cancel the download whose notification id
 * arrives in the launching intent's extras. The id is looked up as a live Downloader: yes stops it
 * and clears its ongoing notification, and either answer closes the activity. If the lookup fails
 * with a NullPointerException, the user is told the download no longer exists and is sent to
 * ManageDownloadsActivity.
 */
package com.valdaza.apps.util.download.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.util.download.DownloadInfo;
import com.valdaza.apps.util.download.Downloader;

public class CancelDownloadActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to this activity's window, leaving
		// only the dialog visible over the screen beneath.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		super.onCreate(savedInstanceState);

		try {

			// Missing extras, or a null result from the lookups below, throws a
			// NullPointerException that the catch handles.
			final int notificationId = getIntent().getExtras().getInt(
					Downloader.Extras.NOTIFICATION_ID);

			final Downloader downloader = Downloader.getDownloaderById(notificationId);

			final DownloadInfo downloadInfo = downloader.getCurrentDownloadInfo();

			final String downloadName = downloadInfo.getName();

			final String message = getString(R.string.ask_cancel_download, downloadName);

			new EasyDialog.Builder(this).setTitle(downloadName).setMessage(message)
					.setNegativeButton(R.string.db_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}).setPositiveButton(R.string.db_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							downloader.stopDownload();
							downloader.cancelOngoingNotification();
							finish();
						}
					}).show();

		} catch (NullPointerException e) {
			Toast.makeText(getApplicationContext(), R.string.tst_download_no_longer_exists,
					Toast.LENGTH_LONG).show();
			try {
				// If the manager screen can't be started, the activity still finishes after the
				// toast.
				startActivity(new Intent(this, ManageDownloadsActivity.class));
			} catch (ActivityNotFoundException ignored) {}
			finish();
		}
	}
}
