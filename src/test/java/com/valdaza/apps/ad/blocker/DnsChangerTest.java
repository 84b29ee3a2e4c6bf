/*
 * Covers the DNS changer tab. setUp seeds a property file with two servers and sets a Wi-Fi
 * address, then opens the page on navigation item 2 and waits for the server spinner's listener.
 * The tests read the displayed state, apply a preset or custom pair, and check the lines written
 * to that file and to preferences. They also check that a cancelled PIN prompt leaves everything
 * untouched. Finally, they check that auto override rewrites the servers on a connectivity
 * broadcast and that its switch turns NetworkChangeReceiver on and off.
 */
package com.valdaza.apps.ad.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.valdaza.Ui;
import com.valdaza.apps.ad.blocker.activities.AdBlockerActivity;
import com.valdaza.apps.ad.blocker.receivers.NetworkChangeReceiver;
import com.valdaza.starts.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DnsChangerTest {

	/**
	 * The page's applied servers are checked by reading this file. setUp resets it to SERVERS
	 * before every test, so each test starts from the same pair.
	 */
	private static final File PROPS = new File("target/device/props");
	private static final String SERVERS = "net.dns1=208.67.222.222\nnet.dns2=208.67.220.220\n";
	/**
	 * View ids of each server's four octet fields, ordered from the first octet to the fourth.
	 */
	private static final int[] DNS1 = { R.id.et1_dns1, R.id.et2_dns1, R.id.et3_dns1, R.id.et4_dns1 };
	private static final int[] DNS2 = { R.id.et1_dns2, R.id.et2_dns2, R.id.et3_dns2, R.id.et4_dns2 };

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		PROPS.getParentFile().mkdirs();
		Files.write(PROPS.toPath(), SERVERS.getBytes());
		prefs.edit().putBoolean("adblock_check_for_updates_on_start", false)
				.putBoolean("show_dns_changer_warning_ics", false).commit();
		Screen.prepareAdBlocker(context);
		// The Wi-Fi address is set before the activity starts, so the page can show it as the
		// device IP.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		wifi.setInetAddress(InetAddress.getByName("192.168.0.7"));
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		activity = Robolectric.buildActivity(AdBlockerActivity.class).setup().get();
		((SherlockActivity) activity).getSupportActionBar().setSelectedNavigationItem(2);
		Spinner spinner = (Spinner) activity.findViewById(R.id.spin_dns);
		// Waiting for the listener means later setSelection calls reach the page's handler.
		Ui.waitFor(() -> spinner.getOnItemSelectedListener() != null);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void type(int[] ids, String address) {
		String[] parts = address.split("\\.");
		for (int i = 0; i < 4; i++) {
			((EditText) activity.findViewById(ids[i])).setText(parts[i]);
		}
	}

	private String props() throws Exception {
		return new String(Files.readAllBytes(PROPS.toPath()));
	}

	@Test
	public void showsTheNetworkAndAppliesAPresetOrCustomPair() throws Exception {
		assertEquals("208.67.222.222", text(R.id.dns1));
		assertEquals("208.67.220.220", text(R.id.dns2));
		assertEquals("192.168.0.7", text(R.id.ip_address));
		assertTrue(text(R.id.network).matches("Wi-Fi|Mobile|Not connected"));
		Spinner spinner = (Spinner) activity.findViewById(R.id.spin_dns);
		assertEquals(1, spinner.getSelectedItemPosition());
		assertEquals("222", text(R.id.et3_dns1));
		assertFalse(activity.findViewById(R.id.et1_dns1).isEnabled());

		// Position 3 is the custom entry, which clears the fields and enables them for typing.
		spinner.setSelection(3);
		Ui.waitFor(() -> activity.findViewById(R.id.et1_dns1).isEnabled());
		assertEquals("", text(R.id.et1_dns1));
		assertTrue(activity.findViewById(R.id.et1_dns1).isEnabled());
		type(DNS1, "9.9.9.9");
		type(DNS2, "149.112.112.112");
		activity.findViewById(R.id.btn_apply).performClick();
		// The wait keys on the net.pdp01 second-server line before the rest of the file is
		// checked.
		Ui.waitFor(() -> props().contains("net.pdp01.dns2=149.112.112.112"));
		assertTrue(props().contains("net.dns1=9.9.9.9\n"));
		assertTrue(props().contains("net.dns2=149.112.112.112\n"));
		assertTrue(props().contains("net.pdp01.dns1=9.9.9.9\n"));
		// The choice and the first server are also saved, under which_dns and dns1; the auto
		// override test relies on the saved dns1 and dns2.
		assertEquals(3, prefs.getInt("which_dns", 0));
		assertEquals("9.9.9.9", prefs.getString("dns1", null));
	}

	@Test
	public void withThePinLockACancelledPinChangesNothing() throws Exception {
		// With the lock on, Apply and the Wi-Fi switch each start a PIN activity for a result
		// instead of acting at once.
		prefs.edit().putBoolean("lock_adblock_with_pin", true).commit();
		activity.findViewById(R.id.btn_apply).performClick();
		Intent pin = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(3, pin.getIntExtra("mode", 0));
		shadowOf(activity).receiveResult(pin, Activity.RESULT_CANCELED, null);

		Switch wifi = (Switch) activity.findViewById(R.id.toggle_wifi);
		wifi.performClick();
		pin = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pin, Activity.RESULT_CANCELED, null);
		// After both prompts are cancelled, the switch, auto_wifi and the file must be unchanged.
		// Screen.settle leaves time for any late work to show before the checks.
		Screen.settle(200);
		assertFalse(wifi.isChecked());
		assertFalse(prefs.getBoolean("auto_wifi", true));
		assertEquals(SERVERS, props());
	}

	@Test
	public void autoOverrideReappliesTheSavedServersWhenTheNetworkChanges() throws Exception {
		ComponentName receiver = new ComponentName(context, NetworkChangeReceiver.class);
		// Turning the Wi-Fi switch on saves auto_wifi and enables the receiver in the package
		// manager.
		activity.findViewById(R.id.toggle_wifi).performClick();
		assertTrue(prefs.getBoolean("auto_wifi", false));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				context.getPackageManager().getComponentEnabledSetting(receiver));

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network is reported, so the broadcast arrives while Wi-Fi is up.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		// With saved servers equal to the seeded pair, the file still reads SERVERS afterwards.
		prefs.edit().putString("dns1", "208.67.222.222").putString("dns2", "208.67.220.220").commit();
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Screen.settle(500);
		assertEquals(SERVERS, props());

		// Changing the saved pair and resending the broadcast makes the new servers appear in the
		// file.
		prefs.edit().putString("dns1", "1.1.1.1").putString("dns2", "1.0.0.1").commit();
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Ui.waitFor(() -> props().contains("net.pdp01.dns2=1.0.0.1"));
		assertTrue(props().contains("net.dns1=1.1.1.1\n"));

		// A second click turns the switch off and disables the receiver again.
		activity.findViewById(R.id.toggle_wifi).performClick();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				context.getPackageManager().getComponentEnabledSetting(receiver));
	}
}
