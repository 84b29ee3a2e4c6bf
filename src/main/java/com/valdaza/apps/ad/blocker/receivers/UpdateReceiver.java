/*
 * Handles the periodic update broadcast, and only intents whose action equals
 * AlarmHelper.UPDATE_ACTION start an UpdateChecker. The listener is registered before runCheck()
 * starts the check. When the checker reports hosts with updates, it logs them as one
 * comma-separated list. It then posts a vibrating, auto-cancelling notification that opens
 * AdBlockerActivity.
 */
package com.valdaza.apps.ad.blocker.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valdaza.apps.ad.blocker.R;
import com.valdaza.apps.ad.blocker.activities.AdBlockerActivity;
import com.valdaza.apps.ad.blocker.util.AlarmHelper;
import com.valdaza.apps.ad.blocker.util.UpdateChecker;

import java.util.List;

public class UpdateReceiver extends BroadcastReceiver {

	private static final String TAG = "UpdateReceiver";

	/**
	 * A new checker is created for each matching broadcast and stored here while its listener is
	 * set and the check is started.
	 */
	private UpdateChecker mUpdateChecker;

	@Override
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction();
		Log.i(TAG, "onReceive()");
		Log.i(TAG, "action: " + action);
		// Broadcasts with any other action are only logged and otherwise ignored.
		if (action.equals(AlarmHelper.UPDATE_ACTION)) {
			Log.i(TAG, "Checking for updates to the hosts file...");
			mUpdateChecker = new UpdateChecker(context);
			mUpdateChecker
					.setOnUpdateCheckListener(new UpdateChecker.OnUpdateCheckListener() {
						@Override
						public void onUpdate(List<String> hosts) {
							// Joins the host names with ", " and no trailing separator, so [a, b]
							// becomes "a, b".
							StringBuilder sb = new StringBuilder();
							for (int i = 0; i < hosts.size(); i++) {
								sb.append(hosts.get(i));
								if (i < hosts.size() - 1)
									sb.append(", ");
							}
							Log.i(TAG, "Updates for " + sb.toString()
									+ " available.");
							Intent updatesIntent = new Intent(context,
									AdBlockerActivity.class);
							// setFlags replaces any existing flags, so FLAG_ACTIVITY_CLEAR_TASK is
							// the only flag set.
							updatesIntent
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							Notification n = new Notification(
									R.drawable.ic_stat_adblocker,
									context.getString(R.string.notification_hosts_updates_available),
									System.currentTimeMillis());
							// Uses request code 0 and no flags, so an equal pending intent that
							// already exists is reused rather than a new one being created.
							PendingIntent pi = PendingIntent.getActivity(
									context, 0, updatesIntent, 0);
							n.defaults = Notification.DEFAULT_VIBRATE;
							n.flags |= Notification.FLAG_AUTO_CANCEL;
							n.setLatestEventInfo(
									context,
									context.getString(R.string.title_ad_blocker),
									context.getString(R.string.notification_hosts_updates_available),
									pi);
							NotificationManager nm = (NotificationManager) context
									.getSystemService(Context.NOTIFICATION_SERVICE);
							// Because the id is fixed, a later update notification replaces the
							// earlier one instead of adding another.
							nm.notify(68186, n);
						}
					});
			mUpdateChecker.runCheck();
		}
	}
}
