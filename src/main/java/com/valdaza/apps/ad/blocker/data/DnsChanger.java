/*
 * Shows the current network type, Wi-Fi IP address and the two DNS system properties, and lets the
 * user pick a preset DNS pair from a spinner or type custom octets to apply through DnsHelper. The
 * constructor finds the views, picks Switch or ToggleButton controls by SDK level, loads the
 * preset arrays, starts a background load of the network info and registers a network broadcast
 * receiver. The host must forward its lifecycle, menu and onActivityResult callbacks. When the PIN
 * preference is set, applying DNS or flipping an auto-override control first launches PinActivity,
 * and onActivityResult either completes the action or undoes the flip. Auto-override choices are
 * saved to preferences and switch the manifest NetworkChangeReceiver component on or off.
 */
package com.valdaza.apps.ad.blocker.data;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.ad.blocker.R;
import com.valdaza.apps.ad.blocker.activities.AdBlockerPrefs;
import com.valdaza.apps.ad.blocker.pin.PinActivity;
import com.valdaza.apps.ad.blocker.receivers.NetworkChangeReceiver;
import com.valdaza.apps.ad.blocker.util.Consts;
import com.valdaza.apps.ad.blocker.util.DnsHelper;
import com.valdaza.apps.dialogs.EasyDialog;

public class DnsChanger {

	private static final String TAG = "DnsChanger";

	/**
	 * Item id added in onCreateOptionsMenu and matched again in onOptionsItemSelected.
	 */
	private static final int MENU_PREFS = Menu.FIRST;

	/**
	 * Request codes passed to PinActivity; onActivityResult switches on them to know which action
	 * to finish or roll back.
	 */
	private static final int REQUEST_APPLY_DNS = 130;

	/**
	 * Enable and disable get separate codes so that a cancelled PIN can restore the opposite
	 * state, e.g. cancelling ENABLE_OVERRIDE_WIFI sets the Wi-Fi control back to unchecked.
	 */
	private static final int REQUEST_ENABLE_OVERRIDE_WIFI = 131;
	private static final int REQUEST_DISABLE_OVERRIDE_WIFI = 132;

	private static final int REQUEST_ENABLE_OVERRIDE_MOBILE = 133;
	private static final int REQUEST_DISABLE_OVERRIDE_MOBILE = 134;

	/**
	 * Default shared preferences; besides the keys below they hold the PIN flag and the one-time
	 * ICS warning flag.
	 */
	private SharedPreferences mPrefs;

	private Context mContext;
	private Resources resources;

	/**
	 * Only one of the ToggleButton and Switch pairs is assigned, chosen by SDK level; the other
	 * stays null, which the null checks in setAutoOverrideOnWifi and setAutoOverrideOnMobile rely
	 * on.
	 */
	private ToggleButton mToggleOverrideWifi;
	private ToggleButton mToggleOverrideMobile;

	private Switch mSwitchOverrideWifi;
	private Switch mSwitchOverrideMobile;

	private Button mBtnApplyDns;

	private Spinner mDnsSpinner;
	/**
	 * Parallel arrays indexed by spinner position: a label plus the dotted DNS1 and DNS2 strings
	 * for that preset.
	 */
	private String[] mDnsChoices;
	private String[] mDns1Values;
	private String[] mDns2Values;

	private TextView mNetworkTextView;
	private TextView mIpAddressTextView;
	private TextView mDns1TextView;
	private TextView mDns2TextView;

	private EditText mDns1Et1;
	private EditText mDns1Et2;
	private EditText mDns1Et3;
	private EditText mDns1Et4;

	private EditText mDns2Et1;
	private EditText mDns2Et2;
	private EditText mDns2Et3;
	private EditText mDns2Et4;

	/**
	 * The four octet fields of each address, in order; they are written by setDnsFields and joined
	 * again by getSelectedDnsStr.
	 */
	private EditText[] mDns1Fields;
	private EditText[] mDns2Fields;

	/**
	 * Snapshot written by loadDnsInfo on a worker thread and shown by setDnsInfo once mHandler
	 * runs it.
	 */
	private String mNetwork;
	private String mIpAddress;
	private String mDns1;
	private String mDns2;

	/**
	 * KEY_WHICH_DNS stores the spinner position at the last apply; the auto keys store the two
	 * override controls' states.
	 */
	public static final String KEY_WHICH_DNS = "which_dns";
	public static final String KEY_AUTO_WIFI = "auto_wifi";
	public static final String KEY_AUTO_MOBILE = "auto_mobile";

	public static final String KEY_SAVED_DNS1 = "dns1";
	public static final String KEY_SAVED_DNS2 = "dns2";

	/**
	 * Spinner position whose octet fields are cleared and made editable instead of filled from the
	 * preset arrays.
	 */
	private static final int CUSTOM_DNS_INDEX = 3;

	/**
	 * The no-argument Handler binds to the looper of the thread that creates it, here the one
	 * initialising the class; the Runnables posted to it touch views, so that must be the main
	 * thread.
	 */
	private static final Handler mHandler = new Handler();

	/**
	 * Uses the root view of the content frame as the search root for all the view ids.
	 */
	public DnsChanger(Activity activity) {
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content)
				.getRootView());
	}

	/**
	 * Views and arrays must be set before loadDnsLayout, because its posted mSetSpinner reads
	 * mDnsChoices, mDns1Values and mDnsSpinner.
	 */
	public DnsChanger(Context context, ViewGroup rootView) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		resources = context.getResources();
		mContext = context;

		mNetworkTextView = (TextView) rootView.findViewById(R.id.network);
		mIpAddressTextView = (TextView) rootView.findViewById(R.id.ip_address);
		mDns1TextView = (TextView) rootView.findViewById(R.id.dns1);
		mDns2TextView = (TextView) rootView.findViewById(R.id.dns2);

		mDnsSpinner = (Spinner) rootView.findViewById(R.id.spin_dns);

		mDns1Et1 = (EditText) rootView.findViewById(R.id.et1_dns1);
		mDns1Et2 = (EditText) rootView.findViewById(R.id.et2_dns1);
		mDns1Et3 = (EditText) rootView.findViewById(R.id.et3_dns1);
		mDns1Et4 = (EditText) rootView.findViewById(R.id.et4_dns1);

		mDns2Et1 = (EditText) rootView.findViewById(R.id.et1_dns2);
		mDns2Et2 = (EditText) rootView.findViewById(R.id.et2_dns2);
		mDns2Et3 = (EditText) rootView.findViewById(R.id.et3_dns2);
		mDns2Et4 = (EditText) rootView.findViewById(R.id.et4_dns2);

		mBtnApplyDns = (Button) rootView.findViewById(R.id.btn_apply);

		// Both control kinds share the ids toggle_wifi and toggle_mobile; only the cast differs
		// with the platform level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mSwitchOverrideWifi = (Switch) rootView.findViewById(R.id.toggle_wifi);
			mSwitchOverrideMobile = (Switch) rootView.findViewById(R.id.toggle_mobile);

			mSwitchOverrideWifi.setChecked(mPrefs.getBoolean(KEY_AUTO_WIFI, false));
			mSwitchOverrideWifi.setOnClickListener(mOnClickListener);
			mSwitchOverrideMobile.setChecked(mPrefs.getBoolean(KEY_AUTO_MOBILE, false));
			mSwitchOverrideMobile.setOnClickListener(mOnClickListener);
		} else {
			mToggleOverrideWifi = (ToggleButton) rootView.findViewById(R.id.toggle_wifi);
			mToggleOverrideMobile = (ToggleButton) rootView.findViewById(R.id.toggle_mobile);

			mToggleOverrideWifi.setChecked(mPrefs.getBoolean(KEY_AUTO_WIFI, false));
			mToggleOverrideWifi.setOnClickListener(mOnClickListener);
			mToggleOverrideMobile.setChecked(mPrefs.getBoolean(KEY_AUTO_MOBILE, false));
			mToggleOverrideMobile.setOnClickListener(mOnClickListener);
		}

		mDns1Fields = new EditText[] { mDns1Et1, mDns1Et2, mDns1Et3, mDns1Et4 };

		mDns2Fields = new EditText[] { mDns2Et1, mDns2Et2, mDns2Et3, mDns2Et4 };

		mDnsChoices = resources.getStringArray(R.array.dns_choices);

		mDns1Values = resources.getStringArray(R.array.dns1_values);

		mDns2Values = resources.getStringArray(R.array.dns2_values);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The flag is cleared before the dialog is shown, so the warning appears only while
			// the preference has never been set false.
			if (mPrefs.getBoolean("show_dns_changer_warning_ics", true)) {
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putBoolean("show_dns_changer_warning_ics", false);
				editor.commit();
				new EasyDialog.Builder(context).setTitle("Warning")
						.setIcon(R.drawable.ic_stat_alert)
						.setMessage("DNS has changed on Android 4.0+. This app may "
								+ "currently not work on those version of Android."
								+ "\n\nWe are currently looking into a way to fix this ASAP. Thanks for your understanding.")
						.setPositiveButton(R.string.db_okay, EasyDialog.DIALOG_DISMISS_LISTENER).show();
			}
		}

		loadDnsLayout();
		registerReceiver();
	}

	/**
	 * Re-reads the network and DNS values, since they may have changed while the activity was
	 * stopped.
	 */
	public void onRestart() {
		refreshDnsInfo();
	}

	/**
	 * onResume and onPause register and unregister the dynamic receiver mNetworkChangeReceiver.
	 */
	public void onResume() {
		registerReceiver();
	}

	public void onPause() {
		mContext.unregisterReceiver(mNetworkChangeReceiver);
	}

	/**
	 * Any result other than RESULT_CANCELED counts as a correct PIN and completes the requested
	 * action.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_CANCELED) {
			Log.i(TAG, "Failed entering PIN to set DNS");
			switch (requestCode) {
				case REQUEST_APPLY_DNS:
					break;
				// The control was already flipped before the PIN was asked for, so a cancel puts
				// it back and re-saves the old state, which also resyncs the manifest receiver.
				case REQUEST_ENABLE_OVERRIDE_WIFI:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						mSwitchOverrideWifi.setChecked(false);
						setAutoOverrideOnWifi(false);
					} else {
						mToggleOverrideWifi.setChecked(false);
						setAutoOverrideOnWifi(false);
					}
					break;
				case REQUEST_DISABLE_OVERRIDE_WIFI:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						mSwitchOverrideWifi.setChecked(true);
						setAutoOverrideOnWifi(true);
					} else {
						mToggleOverrideWifi.setChecked(true);
						setAutoOverrideOnWifi(true);
					}
					break;
				case REQUEST_ENABLE_OVERRIDE_MOBILE:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						mSwitchOverrideMobile.setChecked(false);
						setAutoOverrideOnMobile(false);
					} else {
						mToggleOverrideMobile.setChecked(false);
						setAutoOverrideOnMobile(false);
					}
					break;
				case REQUEST_DISABLE_OVERRIDE_MOBILE:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						mSwitchOverrideMobile.setChecked(true);
						setAutoOverrideOnMobile(true);
					} else {
						mToggleOverrideMobile.setChecked(true);
						setAutoOverrideOnMobile(true);
					}
					break;
			}
		} else {
			// PIN accepted: the action deferred in onClick runs now with the state the user chose.
			switch (requestCode) {
				case REQUEST_APPLY_DNS:
					applyValues();
					break;
				case REQUEST_ENABLE_OVERRIDE_WIFI:
					setAutoOverrideOnWifi(true);
					break;
				case REQUEST_DISABLE_OVERRIDE_WIFI:
					setAutoOverrideOnWifi(false);
					break;
				case REQUEST_ENABLE_OVERRIDE_MOBILE:
					setAutoOverrideOnMobile(true);
					break;
				case REQUEST_DISABLE_OVERRIDE_MOBILE:
					setAutoOverrideOnMobile(false);
					break;
			}
		}
	}

	public void onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_PREFS, Menu.NONE, mContext.getString(R.string.preferences))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	}

	/**
	 * Returns true only for the preferences item so other items are left to the caller.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
			case MENU_PREFS:
				mContext.startActivity(new Intent(mContext, AdBlockerPrefs.class));
				ret = true;
				break;
		}
		return ret;
	}

	/**
	 * Reads the component's current state and writes only when it differs;
	 * COMPONENT_ENABLED_STATE_DEFAULT counts as not enabled here, so enabling writes ENABLED
	 * explicitly while disabling from DEFAULT writes nothing. DONT_KILL_APP keeps the process
	 * running.
	 */
	private void enableNetworkChangeReceiver(boolean enable) {
		PackageManager pm = mContext.getPackageManager();
		ComponentName receiver = new ComponentName(mContext, NetworkChangeReceiver.class);
		int enabledSetting = pm.getComponentEnabledSetting(receiver);
		boolean isReceiverEnabled = enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;

		if (!isReceiverEnabled && enable) {
			pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
			Log.i(TAG, "Enabled the network change receiver");
		} else if (isReceiverEnabled && !enable) {
			pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
			Log.i(TAG, "Disabled the network change receiver");
		}
	}

	/**
	 * Listens for both Wi-Fi network state and general connectivity changes; this dynamic receiver
	 * only refreshes the display and is separate from the manifest receiver.
	 */
	private void registerReceiver() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mNetworkChangeReceiver, intentFilter);
	}

	/**
	 * Loads info off the main thread, then posts the text update before the spinner setup, because
	 * getDnsSpinnerIndex compares against the freshly read mDns1.
	 */
	private void loadDnsLayout() {
		new Thread() {
			@Override
			public void run() {
				loadDnsInfo();
				mHandler.post(mSetDnsInfo);
				mHandler.post(mSetSpinner);
			}
		}.start();
	}

	/**
	 * Unlike loadDnsLayout, only the text views are refreshed; the spinner and octet fields keep
	 * their current state.
	 */
	private void refreshDnsInfo() {
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				loadDnsInfo();
				mHandler.post(mSetDnsInfo);
			}
		}.start();
	}

	/**
	 * Fills the four shared snapshot fields; it is called from worker threads and its results
	 * reach the views only through mSetDnsInfo.
	 */
	public void loadDnsInfo() {
		mNetwork = DnsHelper.getNetworkType(mContext);
		mIpAddress = DnsHelper.getWifiIp(mContext);
		mDns1 = DnsHelper.getprop(DnsHelper.NET_DNS1_PROP);
		mDns2 = DnsHelper.getprop(DnsHelper.NET_DNS2_PROP);
	}

	public void setDnsInfo() {
		mNetworkTextView.setText(mNetwork);
		mIpAddressTextView.setText(mIpAddress);
		mDns1TextView.setText(mDns1);
		mDns2TextView.setText(mDns2);
	}

	public Runnable mSetDnsInfo = new Runnable() {
		@Override
		public void run() {
			setDnsInfo();
		}
	};

	/**
	 * Also attaches the apply button listener, so the button does nothing until the first
	 * background load has finished.
	 */
	public Runnable mSetSpinner = new Runnable() {
		@Override
		public void run() {
			// Set up the spinner
			ArrayAdapter<String> arrAdapter = new ArrayAdapter<String>(mContext,
					android.R.layout.simple_spinner_item, mDnsChoices);

			arrAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mDnsSpinner.setAdapter(arrAdapter);
			mDnsSpinner.setSelection(getDnsSpinnerIndex());
			mDnsSpinner.setOnItemSelectedListener(mOnItemSelectedListener);
			mBtnApplyDns.setOnClickListener(mOnClickListener);
		}
	};

	private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Preset positions show their octets read-only; the custom position gives four empty
			// editable fields.
			boolean editable = pos == CUSTOM_DNS_INDEX;

			setDnsFields(mDns1Fields, mDns1Values[pos].split("\\."), editable);
			setDnsFields(mDns2Fields, mDns2Values[pos].split("\\."), editable);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * The first preset whose DNS1 string equals the current DNS1 wins; with no match the last
	 * applied position is used, or 0 if none was saved.
	 */
	private int getDnsSpinnerIndex() {
		for (int i = 0; i < mDns1Values.length; i++) {
			if (mDns1.equals(mDns1Values[i])) {
				return i;
			}
		}

		return mPrefs.getInt(KEY_WHICH_DNS, 0);
	}

	/**
	 * Values that do not split into exactly four parts are blanked, e.g. "1.2.3" gives four empty
	 * disabled fields; enabled mode always clears the fields for custom entry.
	 */
	private void setDnsFields(EditText[] views, String[] values, boolean enabled) {
		// Check to make sure we have got a valid value (sanity check)
		if (values.length != 4 || enabled) {
			values = new String[] { "", "", "", "" };
		}

		for (int i = 0; i < views.length; i++) {
			views[i].setText(values[i]);
			views[i].setEnabled(enabled);
		}
	}

	private String getSelectedDnsStr(EditText[] views) {
		String result = "";

		for (int i = 0; i < views.length; i++) {
			result += views[i].getText().toString();
			if (i < 3) {
				result += ".";
			}
		}

		return result;
	}

	/**
	 * The manifest receiver stays enabled while either override is wanted: the requested Wi-Fi
	 * state or whichever mobile control exists and is checked. Only the Wi-Fi flag is saved.
	 */
	private void setAutoOverrideOnWifi(boolean enable) {
		boolean enableAutoOverride = false;
		if (enable
				|| (mSwitchOverrideMobile != null && mSwitchOverrideMobile
						.isChecked())
				|| (mToggleOverrideMobile != null && mToggleOverrideMobile
						.isChecked())) {
			enableAutoOverride = true;
		}
		enableNetworkChangeReceiver(enableAutoOverride);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(KEY_AUTO_WIFI, enable);
		editor.commit();
	}

	/**
	 * Mirror of setAutoOverrideOnWifi: the receiver stays on if mobile is requested or the Wi-Fi
	 * control is checked, and only the mobile flag is saved.
	 */
	private void setAutoOverrideOnMobile(boolean enable) {
		boolean enableAutoOverride = false;
		if (enable
				|| (mSwitchOverrideWifi != null && mSwitchOverrideWifi
						.isChecked())
				|| (mToggleOverrideWifi != null && mToggleOverrideWifi
						.isChecked())) {
			enableAutoOverride = true;
		}
		enableNetworkChangeReceiver(enableAutoOverride);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(KEY_AUTO_MOBILE, enable);
		editor.commit();
	}

	/**
	 * One listener serves the apply button and all four override controls, told apart by view
	 * identity.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == mBtnApplyDns) {
				if (mPrefs.getBoolean(Consts.Prefs.KEY_SECURITY_PIN, false)) {
					Intent intent = new Intent(mContext, PinActivity.class);
					// Both PIN launches ask for the PIN, and the result comes back through
					// onActivityResult. mContext must be an Activity here, or the cast fails.
					intent.putExtra(PinActivity.EXTRA_MODE, PinActivity.MODE_ASK);
					((Activity) mContext).startActivityForResult(intent,
							REQUEST_APPLY_DNS);
				} else {
					applyValues();
				}
			} else if (v == mSwitchOverrideWifi
					|| v == mToggleOverrideWifi
					|| v == mSwitchOverrideMobile
					|| v == mToggleOverrideMobile) {

				// By the time onClick runs the control already shows its new state, so this reads
				// the value the user chose.
				boolean isChecked = false;

				if (v == mSwitchOverrideWifi || v == mToggleOverrideWifi) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						isChecked = mSwitchOverrideWifi.isChecked();
					} else {
						isChecked = mToggleOverrideWifi.isChecked();
					}
				} else if (v == mSwitchOverrideMobile || v == mToggleOverrideMobile) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						isChecked = mSwitchOverrideMobile.isChecked();
					} else {
						isChecked = mToggleOverrideMobile.isChecked();
					}
				}

				// With a PIN set, the request code records both the control and the direction so
				// onActivityResult can finish or undo exactly that change.
				if (mPrefs.getBoolean(Consts.Prefs.KEY_SECURITY_PIN, false)) {
					int requestCode = -1;

					if (v == mSwitchOverrideWifi || v == mToggleOverrideWifi) {
						if (isChecked) {
							requestCode = REQUEST_ENABLE_OVERRIDE_WIFI;
						} else {
							requestCode = REQUEST_DISABLE_OVERRIDE_WIFI;
						}
					} else if (v == mSwitchOverrideMobile
							|| v == mToggleOverrideMobile) {
						if (isChecked) {
							requestCode = REQUEST_ENABLE_OVERRIDE_MOBILE;
						} else {
							requestCode = REQUEST_DISABLE_OVERRIDE_MOBILE;
						}
					}

					Intent intent = new Intent(mContext, PinActivity.class);
					intent.putExtra(PinActivity.EXTRA_MODE, PinActivity.MODE_ASK);
					((Activity) mContext).startActivityForResult(intent,
							requestCode);
				} else {
					if (v == mSwitchOverrideWifi || v == mToggleOverrideWifi) {
						setAutoOverrideOnWifi(isChecked);
					} else if (v == mSwitchOverrideMobile
							|| v == mToggleOverrideMobile) {
						setAutoOverrideOnMobile(isChecked);
					}
				}
			}
		}
	};

	/**
	 * Any matching broadcast re-reads and shows the network and DNS values.
	 */
	private BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshDnsInfo();
		}
	};

	/**
	 * On a worker thread, saves the spinner position and both addresses, applies them through
	 * DnsHelper.setDns, then re-reads the system properties so the shown values come from the
	 * system rather than from the fields.
	 */
	private void applyValues() {
		new Thread() {
			@Override
			public void run() {
				String dns1 = getSelectedDnsStr(mDns1Fields);
				String dns2 = getSelectedDnsStr(mDns2Fields);

				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putInt(KEY_WHICH_DNS, mDnsSpinner.getSelectedItemPosition());
				editor.putString(KEY_SAVED_DNS1, dns1);
				editor.putString(KEY_SAVED_DNS2, dns2);
				editor.commit();

				DnsHelper.setDns(dns1, dns2);
				loadDnsInfo();
				mHandler.post(mSetDnsInfo);

			}
		}.start();
	}

}
