/*
 * Compares block-list versions published as a JSON object at VERSIONS_URL against versions stored
 * in preferences. On first use, init fetches the four numbers on a background thread and stores
 * them. runCheck skips the comparison on that first run and otherwise calls isUpdateAvailable on a
 * new thread. For each list whose file is present and whose server version is higher, the local
 * file is deleted and the new version saved. The list names are then sent to the listener through
 * mHandler.
 */
package com.valdaza.apps.ad.blocker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valdaza.download.util.NetworkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {

	/**
	 * Expected to be a JSON object with integer fields adblock, pornblock, casinoblock and
	 * riskblock.
	 */
	private static final String VERSIONS_URL = "http://downloads.example/hosts/hosts_versions.js";

	private Context mContext;
	/**
	 * Bound to the constructing thread's looper; onUpdate is posted through it.
	 */
	private Handler mHandler;
	private SharedPreferences mPrefs;
	private OnUpdateCheckListener mOnUpdateCheckListener;

	public interface OnUpdateCheckListener {
		public void onUpdate(List<String> hosts);
	}

	public UpdateChecker(Context context) {
		this(context, PreferenceManager.getDefaultSharedPreferences(context));
	}
	
	public UpdateChecker(Context context, SharedPreferences prefs) {
		mHandler = new Handler();
		mContext = context;
		mPrefs = prefs;
	}
	
	public void setOnUpdateCheckListener(OnUpdateCheckListener listener) {
		mOnUpdateCheckListener = listener;
	}

	/**
	 * A stored KEY_ADBLOCK_VER means a fetch already happened, so only the first call does any
	 * work. If parsing fails partway, the values read so far are kept and the rest stay 1. A
	 * missing "casinoblock" key therefore saves real adblock and pornblock versions but 1 for
	 * casinoblock and riskblock.
	 */
	public void init() {

		if (mPrefs.getInt(Consts.Prefs.KEY_ADBLOCK_VER, -1) != -1)
			return;

		Thread t = new Thread() {
			public void run() {

				int currentAdBlockVer = 1;
				int currentPornBlockVer = 1;
				int currentCasinoBlockVer = 1;
				int currentRiskBlockVer = 1;

				try {
					String json = NetworkUtil.readFromUrl(VERSIONS_URL);
					final JSONObject jo = new JSONObject(json);
					currentAdBlockVer = jo.getInt("adblock");
					currentPornBlockVer = jo.getInt("pornblock");
					currentCasinoBlockVer = jo.getInt("casinoblock");
					currentRiskBlockVer = jo.getInt("riskblock");
				} catch (JSONException e) {
					Log.e("UpdateChecker", "Failed parsing " + VERSIONS_URL, e);
				}

				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putInt(Consts.Prefs.KEY_ADBLOCK_VER, currentAdBlockVer);
				editor.putInt(Consts.Prefs.KEY_PORNBLOCK_VER, currentPornBlockVer);
				editor.putInt(Consts.Prefs.KEY_CASINOBLOCK_VER, currentCasinoBlockVer);
				editor.putInt(Consts.Prefs.KEY_RISKBLOCK_VER, currentRiskBlockVer);
				editor.commit();
			}
		};
		t.start();
	}

	/**
	 * The first run only stores the server's versions (init), so there is nothing to compare yet.
	 */
	public void runCheck() {
		// Read before init, because init's thread writes the very key this flag depends on.
		final boolean firstRun = mPrefs.getInt(Consts.Prefs.KEY_ADBLOCK_VER, -1) == -1;
		init();		
		Thread t = new Thread() {
			public void run() {
				// Gives the worker thread a Looper, so a Handler created from code running on it
				// does not throw.
				Looper.prepare();
				if (!firstRun)
					isUpdateAvailable();
			}
		};
		t.start();
	}

	/**
	 * Does a network read and file deletions; runCheck calls it on a worker thread. Stored
	 * versions default to 1 when absent. A parse failure returns false and changes nothing.
	 */
	public boolean isUpdateAvailable() {

		boolean updatesAvailable = false;

		int adBlockVer = mPrefs.getInt(Consts.Prefs.KEY_ADBLOCK_VER, 1);
		int pornBlockVer = mPrefs.getInt(Consts.Prefs.KEY_PORNBLOCK_VER, 1);
		int casinoBlockVer = mPrefs.getInt(Consts.Prefs.KEY_CASINOBLOCK_VER, 1);
		int riskBlockVer = mPrefs.getInt(Consts.Prefs.KEY_RISKBLOCK_VER, 1);

		int currentAdBlockVer = 1;
		int currentPornBlockVer = 1;
		int currentCasinoBlockVer = 1;
		int currentRiskBlockVer = 1;

		try {
			String json = NetworkUtil.readFromUrl(VERSIONS_URL);
			final JSONObject jo = new JSONObject(json);
			currentAdBlockVer = jo.getInt("adblock");
			currentPornBlockVer = jo.getInt("pornblock");
			currentCasinoBlockVer = jo.getInt("casinoblock");
			currentRiskBlockVer = jo.getInt("riskblock");
		} catch (JSONException e) {
			Log.e("UpdateChecker", "Failed parsing " + VERSIONS_URL, e);
			return false;
		}

		final SharedPreferences.Editor editor = mPrefs.edit();
		File filesDir = mContext.getFilesDir();
		File adblock = new File(filesDir, Consts.Hosts.HOSTS_ADBLOCK);
		File pornblock = new File(filesDir, Consts.Hosts.HOSTS_PORNBLOCK);
		File casinoblock = new File(filesDir, Consts.Hosts.HOSTS_CASINOBLOCK);
		File riskblock = new File(filesDir, Consts.Hosts.HOSTS_RISKBLOCK);
		final List<String> hosts = new ArrayList<String>();

		// Only lists already present on disk count. For example, a stored version of 3, a server
		// version of 4 and an existing file mean the name is added, 4 is saved and the file is
		// deleted. Without the file, the stored version stays at 3.
		if (adblock.exists() && currentAdBlockVer > adBlockVer) {
			hosts.add(Consts.Hosts.HOSTS_ADBLOCK);
			editor.putInt(Consts.Prefs.KEY_ADBLOCK_VER, currentAdBlockVer);
			updatesAvailable = true;
			adblock.delete();
		}
		if (pornblock.exists() && currentPornBlockVer > pornBlockVer) {
			hosts.add(Consts.Hosts.HOSTS_PORNBLOCK);
			editor.putInt(Consts.Prefs.KEY_PORNBLOCK_VER, currentPornBlockVer);
			updatesAvailable = true;
			pornblock.delete();
		}
		if (casinoblock.exists() && currentCasinoBlockVer > casinoBlockVer) {
			hosts.add(Consts.Hosts.HOSTS_CASINOBLOCK);
			editor.putInt(Consts.Prefs.KEY_CASINOBLOCK_VER, currentCasinoBlockVer);
			updatesAvailable = true;
			casinoblock.delete();
		}
		if (riskblock.exists() && currentRiskBlockVer > riskBlockVer) {
			hosts.add(Consts.Hosts.HOSTS_RISKBLOCK);
			editor.putInt(Consts.Prefs.KEY_RISKBLOCK_VER, currentRiskBlockVer);
			updatesAvailable = true;
			riskblock.delete();
		}
		
		// Preferences are committed only when at least one list changed. The same list of names is
		// passed to onUpdate on mHandler's thread.
		if (updatesAvailable) {
			editor.commit();
			if (mOnUpdateCheckListener != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mOnUpdateCheckListener.onUpdate(hosts);
					}
				});			
			}
		}
		
		return updatesAvailable;
	}
}
