/*
 * Builds the broadcast that triggers the update receiver, and schedules or cancels it as a
 * repeating wakeup alarm whose first run falls on a given weekday and time.
 */
package com.valdaza.apps.ad.blocker.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.valdaza.apps.ad.blocker.receivers.UpdateReceiver;

import java.util.Calendar;

public class AlarmHelper {

    public static final String UPDATE_ACTION = "com.valdaza.apps.ad.blocker.UPDATE_CHECKER";

    public static void cancelAlarm(final Context context, final PendingIntent pi) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    public static Intent getAlarmIntent(final Context context) {
        Intent intent = new Intent(context, UpdateReceiver.class);
        intent.setAction(UPDATE_ACTION);
        return intent;
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent for the same intent
     * on each call, which is what lets cancelAlarm cancel an alarm set earlier.
     */
    public static PendingIntent getPendingIntent(final Context context) {
        Intent intent = getAlarmIntent(context);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    public static void setRepeatingAlarm(final Context context, final PendingIntent pendingIntent,
            final int dayOfWeek, final int hourOfDay, final int minOfDay, final long interval) {
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minOfDay);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The fields are set inside the current week, so the target can lie in the past. At
        // Wednesday 10:00, a Monday 09:00 target is two days back and moves to next Monday.
        if (calendar.getTimeInMillis() < now) {
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval,
                pendingIntent);
    }
}
