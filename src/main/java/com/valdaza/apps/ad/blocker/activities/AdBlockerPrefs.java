/*
 * Reacts to toggles and clicks on the preference screen. Ticking the weekly check sets a repeating
 * alarm from a day, hour and minute stored under this class's own keys, which the time-of-week
 * dialog writes; unticking it cancels the alarm. The PIN lock and live ad detection are gated by
 * PremiumFeatures flags, and a refused change returns false so the box keeps its old state.
 * Turning the PIN on goes through PinActivity and ticks the box only when that activity returns
 * RESULT_OK.
 */
package com.valdaza.apps.ad.blocker.activities;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.valdaza.apps.ad.blocker.R;
import com.valdaza.apps.ad.blocker.data.AdDetector;
import com.valdaza.apps.ad.blocker.pin.PinActivity;
import com.valdaza.apps.ad.blocker.util.AlarmHelper;
import com.valdaza.apps.ad.blocker.util.Consts;
import com.valdaza.apps.ad.blocker.util.PremiumFeatures;
import com.valdaza.apps.ad.blocker.util.PremiumFeatures.PremiumFeature;
import com.valdaza.apps.dialogs.EasyDialog;

import java.text.DateFormatSymbols;
import java.util.Arrays;

/**
 * The Ad Blocker's preferences. The weekly check sets or cancels its alarm, the PIN lock is only
 * turned on once a PIN is set, and live ad detection turns the package receiver on and off.
 */
public class AdBlockerPrefs extends SherlockPreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private static final String KEY_DAY_OF_WEEK = "adblock_check_day_of_week";
	private static final String KEY_HOUR_OF_DAY = "adblock_check_hour_of_day";
	private static final String KEY_MIN_OF_HOUR = "adblock_check_min_of_hour";
	/**
	 * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000, used as the alarm's
	 * repeat interval.
	 */
	private static final long ONE_WEEK = 604800000L;
	/**
	 * Used for both set and change launches, so a successful PIN change also leaves the lock box
	 * ticked.
	 */
	private static final int REQUEST_SET_PIN = 1;

	private SharedPreferences mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.adblocker_prefs);
		mPrefs = getPreferenceManager().getSharedPreferences();
		findPreference(Consts.Prefs.KEY_CHECK_WEEKLY).setOnPreferenceChangeListener(this);
		findPreference(Consts.Prefs.KEY_SECURITY_PIN).setOnPreferenceChangeListener(this);
		findPreference(AdDetector.KEY_ENABLE_LIVE_AD_DETECTION).setOnPreferenceChangeListener(this);
		findPreference(Consts.Prefs.KEY_TIME_OF_WEEK).setOnPreferenceClickListener(this);
		findPreference(Consts.Prefs.KEY_CHANGE_PIN).setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		// Each preference registered for changes must be a check box; any other value type makes
		// this cast throw ClassCastException.
		boolean on = (Boolean) newValue;
		if (key.equals(Consts.Prefs.KEY_CHECK_WEEKLY)) {
			if (on) {
				setWeeklyAlarm();
			} else {
				// Built the same way as in setWeeklyAlarm, so the cancel is aimed at the same
				// intent the alarm was set with.
				AlarmHelper.cancelAlarm(this, AlarmHelper.getPendingIntent(this));
			}
		} else if (key.equals(Consts.Prefs.KEY_SECURITY_PIN)) {
			if (!isEnabled(PremiumFeatures.ENABLE_SECURITY_PIN, PremiumFeature.SecurityPin)) {
				return false;
			}
			if (on) {
				// Turned on only once a PIN is set, in onActivityResult.
				startPinActivity(PinActivity.MODE_SET);
				return false;
			}
		} else if (key.equals(AdDetector.KEY_ENABLE_LIVE_AD_DETECTION)) {
			if (!isEnabled(PremiumFeatures.ENABLE_LIVE_AD_DETECTION, PremiumFeature.LiveAdDetection)) {
				return false;
			}
			// Reached only when the feature is enabled; the true returned below lets the box
			// change to match the new receiver state.
			AdDetector.setPackageReceiverEnabledState(this, on);
		}
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals(Consts.Prefs.KEY_CHANGE_PIN)) {
			if (isEnabled(PremiumFeatures.ENABLE_SECURITY_PIN, PremiumFeature.SecurityPin)) {
				startPinActivity(PinActivity.MODE_CHANGE);
			}
		} else {
			showTimeOfWeekDialog();
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A canceled or failed PinActivity leaves the box as it was.
		if (requestCode == REQUEST_SET_PIN && resultCode == RESULT_OK) {
			((CheckBoxPreference) findPreference(Consts.Prefs.KEY_SECURITY_PIN)).setChecked(true);
		}
	}

	/**
	 * Returns the flag unchanged; when it is false and a listener is registered, that listener is
	 * told which feature was refused, so callers need only return false.
	 */
	private boolean isEnabled(boolean enabled, PremiumFeature feature) {
		if (!enabled && PremiumFeatures.mOnPremiumFeatureDisabledListener != null) {
			PremiumFeatures.mOnPremiumFeatureDisabledListener.onClicked(feature);
		}
		return enabled;
	}

	private void startPinActivity(int mode) {
		Intent pin = new Intent(this, PinActivity.class);
		pin.putExtra(PinActivity.EXTRA_MODE, mode);
		startActivityForResult(pin, REQUEST_SET_PIN);
	}

	/**
	 * Asks for the day, then the time; the alarm is set anew when the weekly check is on.
	 */
	private void showTimeOfWeekDialog() {
		// Calendar's days run from SUNDAY = 1, the index of the first name here.
		String[] days = Arrays.copyOfRange(new DateFormatSymbols().getWeekdays(), 1, 8);
		// The day is stored only after a time is also picked, so backing out of the time picker
		// saves nothing.
		new EasyDialog.Builder(this).setTitle(R.string.dt_day_of_week)
				.setItems(days, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) {
						dialog.dismiss();
						new TimePickerDialog(AdBlockerPrefs.this, new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								// which is the 0-based row, stored 1-based to match the default
								// day 1 in setWeeklyAlarm; the fourth row, index 3, is saved as 4.
								mPrefs.edit().putInt(KEY_DAY_OF_WEEK, which + 1)
										.putInt(KEY_HOUR_OF_DAY, hourOfDay)
										.putInt(KEY_MIN_OF_HOUR, minute).commit();
								// Picking a time doesn't turn the check on; with it off, the
								// stored values wait until the box is next ticked.
								if (mPrefs.getBoolean(Consts.Prefs.KEY_CHECK_WEEKLY, false)) {
									setWeeklyAlarm();
								}
							}
						}, mPrefs.getInt(KEY_HOUR_OF_DAY, 12), mPrefs.getInt(KEY_MIN_OF_HOUR, 0), true).show();
					}
				}).show();
	}

	private void setWeeklyAlarm() {
		// Until the dialog has saved a time, day 1 at 12:00 is used, the same defaults the time
		// picker opens with.
		AlarmHelper.setRepeatingAlarm(this, AlarmHelper.getPendingIntent(this),
				mPrefs.getInt(KEY_DAY_OF_WEEK, 1), mPrefs.getInt(KEY_HOUR_OF_DAY, 12),
				mPrefs.getInt(KEY_MIN_OF_HOUR, 0), ONE_WEEK);
	}
}
