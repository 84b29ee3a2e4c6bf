/*
 * On each broadcast, checks whether a Wi-Fi or mobile network is available. For each one whose
 * auto-DNS preference is set, it applies the user's saved DNS servers through DnsHelper. The work
 * runs on a new thread, which reads the current system DNS properties and calls DnsHelper.setDns
 * only when a saved server differs from them.
 */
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
import com.valdaza.apps.ad.blocker.data.DnsChanger;

public class NetworkChangeReceiver extends BroadcastReceiver {

	private static final String TAG = "NetworkChangeReceiver";
	/**
	 * Static and reassigned on every onReceive; the worker thread in setDns reads it later, so it
	 * holds whichever context's preferences arrived last.
	 */
	private static SharedPreferences mPrefs;

	@Override
	public void onReceive(Context context, Intent intent) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// Both branches can fire for one broadcast, which starts two threads that each compare the
		// servers and may both write them.
		if (wifi != null && wifi.isAvailable()) {
			if (mPrefs.getBoolean(DnsChanger.KEY_AUTO_WIFI, false))
				setDns();
		}
		if (mobile != null && mobile.isAvailable()) {
			if (mPrefs.getBoolean(DnsChanger.KEY_AUTO_MOBILE, false))
				setDns();
		}
	}

	private void setDns() {
		new Thread() {
			@Override
			public void run() {
				// Gives this worker thread a Looper before the DnsHelper calls run on it.
				Looper.prepare();
				String net_dns1 = DnsHelper.getprop(DnsHelper.NET_DNS1_PROP);
				String net_dns2 = DnsHelper.getprop(DnsHelper.NET_DNS2_PROP);
				// A saved server that was never stored reads as an empty string, and that value is
				// still compared and passed on.
				String dns1 = mPrefs.getString(DnsChanger.KEY_SAVED_DNS1, "");
				String dns2 = mPrefs.getString(DnsChanger.KEY_SAVED_DNS2, "");
				// A mismatch in either server rewrites both; when both already match, nothing is
				// changed.
				if (!dns1.equals(net_dns1) || !dns2.equals(net_dns2)) {
					Log.i(TAG, "Set dns1 to " + dns1);
					Log.i(TAG, "Set dns2 to " + dns2);
					DnsHelper.setDns(dns1, dns2);
				}
			}
		}.start();
	}
}
