/*
 * Handles package-added broadcasts: it looks up the new package's activities, receivers and
 * services, disabled ones included, scans them with AdScanner, and posts a notification naming the
 * ad providers found. Nothing is posted when the scan finds none or the package can't be looked
 * up.
 */
package com.valdaza.apps.ad.blocker.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.valdaza.apps.ad.blocker.R;
import com.valdaza.apps.ad.blocker.activities.AdBlockerActivity;
import com.valdaza.apps.ad.blocker.types.ScannedApp;
import com.valdaza.apps.ad.blocker.util.AdScanner;

/**
 * Live ad detection: enabled by the ad detector's switch, it scans each newly installed app and
 * posts a notification when the app holds ad components.
 */
public class PackageReceiver extends BroadcastReceiver {

	private static final String TAG = "PackageReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions, and intents without a data URI, are ignored, since the package name is
		// read from that URI.
		if (!Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) || intent.getData() == null) {
			return;
		}
		// The data URI has the form package:name, so the scheme-specific part is the bare package
		// name.
		String packageName = intent.getData().getSchemeSpecificPart();
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS
							| PackageManager.GET_SERVICES | PackageManager.GET_DISABLED_COMPONENTS);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Package not found: " + packageName);
			return;
		}
		ScannedApp app = new AdScanner(context).scanPackage(packageInfo);
		if (app.getAdProviders().isEmpty()) {
			return;
		}
		String text = app.getAppName() + ": " + app.getProvidersStr();
		Notification n = new Notification(R.drawable.ic_stat_adblocker, text,
				System.currentTimeMillis());
		PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(context,
				AdBlockerActivity.class), 0);
		// Auto-cancel removes the notification once it is tapped, which opens the main activity.
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.setLatestEventInfo(context, context.getString(R.string.dt_ads_detected), text, pi);
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Keyed by the package name's hash, so a reinstall of the same app replaces its earlier
		// notice rather than adding another.
		nm.notify(packageName.hashCode(), n);
	}
}
