/*
 * Schedules the weekly hosts check alarm each time this receiver gets a broadcast, but only when
 * the weekly-check preference is on. It reads the saved day, hour and minute from the default
 * preferences and passes them to AlarmHelper with an interval of 604800000 ms, which is 7 × 24 ×
 * 3600 × 1000, one week.
 */
package com.valdaza.apps.ad.blocker.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valdaza.apps.ad.blocker.util.AlarmHelper;
import com.valdaza.apps.ad.blocker.util.Consts;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (prefs.getBoolean(Consts.Prefs.KEY_CHECK_WEEKLY, false)) {
			PendingIntent checkIntent = AlarmHelper.getPendingIntent(context);
			// The defaults 1, 12 and 0 apply when no time was ever saved, so AlarmHelper receives
			// day 1 at 12:00.
			int dayOfWeek = prefs.getInt("adblock_check_day_of_week", 1);
			int hourOfDay = prefs.getInt("adblock_check_hour_of_day", 12);
			int minOfHour = prefs.getInt("adblock_check_min_of_hour", 0);
			// Repeat once a week
			AlarmHelper.setRepeatingAlarm(context, checkIntent, dayOfWeek,
					hourOfDay, minOfHour, 604800000L);
		}
	}
}
