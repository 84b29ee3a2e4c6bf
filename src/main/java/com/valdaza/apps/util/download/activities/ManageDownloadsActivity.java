/*
 * Hosts a DownloadListView, rooted in a bare LinearLayout, as the whole screen and forwards pause,
 * resume and destroy to it. onCreate starts the first load.
 */
package com.valdaza.apps.util.download.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

public class ManageDownloadsActivity extends Activity {

	private DownloadListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The LinearLayout passed in becomes the view's root, and that root is then set as the
		// content.
		mListView = new DownloadListView(this, new LinearLayout(this));

		setContentView(mListView.getRootView());

		mListView.load();
	}

	@Override
	public void onDestroy() {
		// Clears the static list shared by all DownloadListView instances.
		mListView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		mListView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mListView.onResume();
	}
}
