package com.valdaza.apps.ad.blocker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valdaza.apps.ad.blocker.util.DnsHelper;

/**
 * Pushes the user's saved DNS servers whenever a Wi-Fi or mobile network is available and the
 * matching auto setting is on.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

	private static final String TAG = "NetworkChangeReceiver";
	/**
	 * Static so the worker thread started in setDns can read the preferences after onReceive
	 * returns; each broadcast overwrites it.
	 */
	private static SharedPreferences mPrefs;

	@Override
	public void onReceive(Context context, Intent intent) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mMobile = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (mWifi != null && mWifi.isAvailable()) {
			if (mPrefs.getBoolean("auto_wifi", false))
				setDns();
		}
		// Both branches can fire in one broadcast, starting two threads that each compare and set
		// the same values.
		if (mMobile != null && mMobile.isAvailable()) {
			if (mPrefs.getBoolean("auto_mobile", false))
				setDns();
		}
	}

	private void setDns() {
		new Thread() {
			@Override
			public void run() {
				// Prepares a looper on this fresh background thread before the DnsHelper calls.
				Looper.prepare();
				String net_dns1 = DnsHelper.getprop("net.dns1");
				String net_dns2 = DnsHelper.getprop("net.dns2");
				String dns1 = mPrefs.getString("dns1", "");
				String dns2 = mPrefs.getString("dns2", "");
				// Only writes when either server differs from the current system property, so
				// repeated broadcasts with unchanged values do nothing. Missing preferences
				// compare as empty strings.
				if (!dns1.equals(net_dns1) || !dns2.equals(net_dns2)) {
					Log.i(TAG, "Set dns1 to " + dns1);
					Log.i(TAG, "Set dns2 to " + dns2);
					DnsHelper.setDns(dns1, dns2);
				}
			}
		}.start();
	}
}
