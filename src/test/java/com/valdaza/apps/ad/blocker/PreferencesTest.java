/*
 * Drives the settings screen's preferences and checks their side effects: alarms scheduled in the
 * shadow AlarmManager, PIN activities started for a result, premium gating through static fields
 * of PremiumFeatures, and the package receiver's enabled state. tearDown restores those static
 * fields, so a test that switches the PIN feature off does not carry over into the others.
 */
package com.valdaza.apps.ad.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.valdaza.Ui;
import com.valdaza.apps.ad.blocker.activities.AdBlockerPrefs;
import com.valdaza.apps.ad.blocker.pin.PinActivity;
import com.valdaza.apps.ad.blocker.receivers.PackageReceiver;
import com.valdaza.apps.ad.blocker.util.AlarmHelper;
import com.valdaza.apps.ad.blocker.util.PremiumFeatures;
import com.valdaza.starts.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	/**
	 * getNextScheduledAlarm removes the alarm it returns while peekNextScheduledAlarm leaves it in
	 * place, so which one is called matters below.
	 */
	private ShadowAlarmManager alarms;
	private AdBlockerPrefs activity;

	@Before
	public void setUp() {
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		activity = Robolectric.buildActivity(AdBlockerPrefs.class).setup().get();
	}

	@After
	public void tearDown() {
		PremiumFeatures.ENABLE_SECURITY_PIN = true;
		PremiumFeatures.mOnPremiumFeatureDisabledListener = null;
	}

	@Test
	public void weeklyCheckSetsItsAlarmWhichRunsTheUpdateCheck() throws Exception {
		Ui.clickPreference(activity, "adblock_check_weekly");
		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The interval is one week: 7 × 24 × 60 × 60 × 1000 = 604800000 ms. With no day or time
		// chosen, the first trigger falls on a Sunday at 12.
		assertEquals(604800000L, alarm.getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(Calendar.SUNDAY, at.get(Calendar.DAY_OF_WEEK));
		assertEquals(12, at.get(Calendar.HOUR_OF_DAY));

		Ui.clickPreference(activity, "adblock_time_of_week");
		// Calendar.WEDNESDAY is 4, so the day list's position 3 is chosen. The picker then sets
		// 7:30, and its positive button reschedules the alarm.
		Ui.clickItem(Calendar.WEDNESDAY - 1);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(7, 30);
		picker.onClick(picker, TimePickerDialog.BUTTON_POSITIVE);
		// peek is used here because the earlier get already removed the first alarm.
		at.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
		assertEquals(Calendar.WEDNESDAY, at.get(Calendar.DAY_OF_WEEK));
		assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));

		Ui.clickPreference(activity, "adblock_check_weekly");
		// Unchecking the preference cancels the alarm, so none is left scheduled.
		assertNull(alarms.peekNextScheduledAlarm());

		// after a reboot the alarm is set again, and when it goes off the check runs
		prefs.edit().putBoolean("adblock_check_weekly", true).commit();
		// The preference is set directly to stand for a device that rebooted with the weekly check
		// on, and the boot broadcast must schedule the alarm again.
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Ui.waitFor(() -> alarms.peekNextScheduledAlarm() != null);
		alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmHelper.UPDATE_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());

		Screen.prepareAdBlocker(context);
		Files.write(new File(context.getFilesDir(), "hosts.adblock").toPath(), "old".getBytes());
		prefs.edit().putInt("adblock_ver", 1).commit();
		// Firing the alarm's PendingIntent runs the update check. With hosts.adblock holding old
		// content and adblock_ver at 1, a notification is posted and the saved version becomes 2.
		alarm.operation.send();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Ui.waitFor(() -> shadowOf(nm).getNotification(68186) != null);
		assertEquals(2, prefs.getInt("adblock_ver", 0));
	}

	@Test
	public void pinLockIsOnOnlyOnceAPinIsSet() throws Exception {
		CheckBoxPreference lock = (CheckBoxPreference) activity.findPreference("lock_adblock_with_pin");
		Ui.clickPreference(activity, "lock_adblock_with_pin");
		// Clicking the lock does not check it; it starts PinActivity in set mode for a result.
		Intent setPin = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(PinActivity.MODE_SET, setPin.getIntExtra("mode", 0));
		assertFalse(lock.isChecked());
		// A cancelled result leaves the preference false, while the RESULT_OK that follows turns
		// it on.
		shadowOf(activity).receiveResult(setPin, android.app.Activity.RESULT_CANCELED, null);
		assertFalse(prefs.getBoolean("lock_adblock_with_pin", false));

		Ui.clickPreference(activity, "lock_adblock_with_pin");
		setPin = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(setPin, android.app.Activity.RESULT_OK, null);
		assertTrue(prefs.getBoolean("lock_adblock_with_pin", false));

		// change_pin starts PinActivity in change mode for a result.
		Ui.clickPreference(activity, "change_pin");
		assertEquals(PinActivity.MODE_CHANGE,
				shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("mode", 0));
	}

	@Test
	public void aDisabledPremiumFeatureTellsItsListenerAndOpensNothing() throws Exception {
		final List<PremiumFeatures.PremiumFeature> told = new ArrayList<PremiumFeatures.PremiumFeature>();
		// With the feature switched off and a listener installed, the click reports SecurityPin to
		// the listener, starts no activity and leaves the preference unsaved.
		PremiumFeatures.ENABLE_SECURITY_PIN = false;
		PremiumFeatures.mOnPremiumFeatureDisabledListener = new PremiumFeatures.OnPremiumFeatureDisabledListener() {
			public void onClicked(PremiumFeatures.PremiumFeature feature) {
				told.add(feature);
			}
		};
		Ui.clickPreference(activity, "lock_adblock_with_pin");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(PremiumFeatures.PremiumFeature.SecurityPin, told.get(0));
		assertFalse(prefs.getBoolean("lock_adblock_with_pin", false));
	}

	@Test
	public void liveDetectionTurnsThePackageReceiverOn() throws Exception {
		// Enabling live detection here switches PackageReceiver on in the package manager, the
		// same state the detector page's switch sets.
		Ui.clickPreference(activity, "enable_live_ad_detection");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager()
				.getComponentEnabledSetting(new android.content.ComponentName(context, PackageReceiver.class)));
	}
}
