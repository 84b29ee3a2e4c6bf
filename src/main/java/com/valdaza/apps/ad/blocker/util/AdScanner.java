/*
 * Finds known ad SDK components inside installed packages by matching each declared activity,
 * receiver and service class name against a fixed table of name prefixes, and reports whether each
 * matched component is currently enabled. getScannedApps drives a full scan. It lists packages
 * with their components and calls getAdProviders(PackageInfo) for each one. Packages with hits are
 * wrapped in ScannedApp objects and sorted by app name. All listener callbacks go through one
 * shared static Handler. scanApps runs the same scan on a new thread, and each instance matches
 * against the table it built in its constructor.
 */
package com.valdaza.apps.ad.blocker.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;

import com.valdaza.apps.ad.blocker.types.AdProvider;
import com.valdaza.apps.ad.blocker.types.AdProvider.AdType;
import com.valdaza.apps.ad.blocker.types.ScannedApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AdScanner {

	/**
	 * Callbacks arrive in call order: onStart, then onScanning with the package count, then one
	 * onProgressUpdate per package with a 1-based count, then onFinished with the sorted result.
	 */
	public static interface OnScanListener {
		public void onStart();

		public void onScanning(int numPackages);

		public void onProgressUpdate(PackageInfo packageInfo,
				ScannedApp scannedApp, int progress);

		public void onFinished(List<ScannedApp> scannedApps);
	}

	/**
	 * Created when the class is initialized, so callbacks from every instance run on the looper of
	 * the thread that first loaded AdScanner, not on the scanning thread.
	 */
	private static final Handler mHandler = new Handler();

	private OnScanListener mOnScanListener;

	private Context mContext;
	private PackageManager mPm;
	private List<AdProvider> mAdProviders;

	/**
	 * Orders by provider display name, ignoring case; Collections.sort is stable, so entries with
	 * equal names keep their insertion order.
	 */
	public static Comparator<AdProvider> mAdProviderComparator = new Comparator<AdProvider>() {
		@Override
		public int compare(AdProvider ad1, AdProvider ad2) {
			return ad1.getProvider().compareToIgnoreCase(ad2.getProvider());
		}
	};

	public static Comparator<ScannedApp> mScannedAppComparator = new Comparator<ScannedApp>() {
		@Override
		public int compare(ScannedApp app1, ScannedApp app2) {
			return app1.getAppName().compareToIgnoreCase(app2.getAppName());
		}
	};

	
	public void setOnScanListener(OnScanListener listener) {
		mOnScanListener = listener;
	}

	public AdScanner(Context context) {
		mContext = context;
		mPm = context.getPackageManager();
		// Built once per instance; getAdProviders(PackageInfo) matches against this sorted list,
		// so matching depends on its order.
		mAdProviders = getAdProviders();
	}

	/**
	 * Each entry pairs a display name with a class-name prefix or full class name and an ad type;
	 * the list is rebuilt on every call and returned sorted by display name.
	 */
	public static List<AdProvider> getAdProviders() {
		List<AdProvider> adProviders = new ArrayList<AdProvider>();
		adProviders.add(new AdProvider("AdKnowledge", "com.adknowledge.",
				AdType.Banner_Ad));

		adProviders.add(new AdProvider("AdMob",
				"com.google.ads.AdActivity", AdType.Banner_Ad));

		adProviders.add(new AdProvider("AdSense",
				"com.google.ads.GoogleAdView", AdType.Banner_Ad));

		adProviders.add(new AdProvider("AdWhirl", "com.adwhirl.",
				AdType.Banner_Ad));

		adProviders.add(new AdProvider("Amobee", "com.amobee.",
				AdType.Banner_Ad));

		adProviders.add(new AdProvider("Burstly", "com.burstly.",
				AdType.Banner_Ad));

		adProviders.add(new AdProvider("Cauly", "com.cauly.android.ad.",
				AdType.Banner_Ad));

		adProviders.add(new AdProvider("GreyStripe",
				"com.greystripe.android.sdk.", AdType.Banner_Ad));

		adProviders.add(new AdProvider("InMobi",
				"com.inmobi.androidsdk.impl.", AdType.Banner_Ad));

		adProviders.add(new AdProvider("Inneractive",
				"com.inneractive.api.ads.", AdType.Banner_Ad));

		adProviders.add(new AdProvider("JumpTap", "com.jumptap.adtag.",
				AdType.Banner_Ad));

		adProviders.add(new AdProvider("MDotM", "com.mdotm.android.ads.",
				AdType.Banner_Ad));

		adProviders.add(new AdProvider("Medialets",
				"com.medialets.advertising.", AdType.Banner_Ad));

		adProviders.add(new AdProvider("Millenial",
				"com.millennialmedia.android.", AdType.Banner_Ad));

		adProviders.add(new AdProvider("MobClix", "com.mobclix.android.sdk.",
				AdType.Banner_Ad));

		adProviders.add(new AdProvider("MobFox", "com.mobfox.sdk.",
				AdType.Banner_Ad));

		adProviders.add(new AdProvider("MOcean", "com.adserver.adview.",
				AdType.Banner_Ad));

		adProviders.add(new AdProvider("MoPub", "com.mopub.mobileads.",
				AdType.Banner_Ad));

		adProviders.add(new AdProvider("OneRiot", "com.oneriot.",
				AdType.Banner_Ad));

		adProviders.add(new AdProvider("Papaya Offers", "com.papaya.offer.",
				AdType.Banner_Ad));

		adProviders.add(new AdProvider("PontiFlex",
				"com.pontiflex.mobile.webview.sdk.activities.",
				AdType.Banner_Ad));

		adProviders.add(new AdProvider("Quattro",
				"com.qwapi.adclient.android.view.", AdType.Banner_Ad));

		adProviders.add(new AdProvider("Smaato", "com.smaato.SOMA.",
				AdType.Banner_Ad));

		adProviders.add(new AdProvider("Vdopia", "com.vdopia.client.android.",
				AdType.Banner_Ad));

		adProviders.add(new AdProvider("Zest", "com.zestadz.android.",
				AdType.Banner_Ad));

		adProviders.add(new AdProvider("Appenda", "com.appenda.",
				AdType.Banner_Ad));

		// --------------------------------------------------------------------------------------
		// Push Notification Ads

		adProviders.add(new AdProvider("AirPush", "com.airpush.android.",
				AdType.Push_Notification));

		adProviders.add(new AdProvider("LeadBolt", "com.Leadbolt.",
				AdType.Push_Notification));

		adProviders.add(new AdProvider("Moolah Media", "com.moolah.",
				AdType.Push_Notification));

		adProviders.add(new AdProvider("TapIt",
				"com.tapit.adview.notif.", AdType.Push_Notification));

		adProviders.add(new AdProvider("Urban Airship",
				"com.urbanairship.push.", AdType.Push_Notification));

		adProviders.add(new AdProvider("Xtify", "com.xtify.android.sdk.",
				AdType.Push_Notification));

		// This has the same display name and prefix as an earlier banner entry, and the stable
		// sort keeps it behind that entry. Matching stops at the first hit, so components with
		// this prefix are reported with the banner type.
		adProviders.add(new AdProvider("Appenda", "com.appenda.",
				AdType.Push_Notification));

		Collections.sort(adProviders, mAdProviderComparator);
		return adProviders;
	}

	/**
	 * Builds a ScannedApp for one package even when no providers match, loading its icon and label
	 * from the PackageManager; unlike getScannedApps it skips no system app and sends no
	 * callbacks.
	 */
	public ScannedApp scanPackage(final PackageInfo packageInfo) {
		List<AdProvider> adProviders = getAdProviders(packageInfo);
		final ApplicationInfo ai = packageInfo.applicationInfo;
		final ScannedApp scannedApp = new ScannedApp();
		scannedApp.setAdProviders(adProviders);
		scannedApp.setAppIcon(ai.loadIcon(mPm));
		scannedApp.setAppName(ai.loadLabel(mPm).toString());
		scannedApp.setPackageInfo(packageInfo);
		return scannedApp;
	}

	/**
	 * Gathers every activity, receiver and service name with its manifest enabled flag, then tests
	 * each name against the prefix table in sorted order. The first matching prefix wins, so one
	 * component yields at most one entry. The entry carries the component's full class name, not
	 * the prefix: a service a.b.c.Push matched by prefix a.b. is reported under a.b.c.Push with
	 * that provider's name and type.
	 */
	public List<AdProvider> getAdProviders(PackageInfo packageInfo) {
		List<String> components = new ArrayList<String>();
		HashMap<String, Boolean> enabledSettings = new HashMap<String, Boolean>();
		ActivityInfo[] activities = packageInfo.activities;
		ActivityInfo[] receivers = packageInfo.receivers;
		ServiceInfo[] services = packageInfo.services;
		// These arrays are null when the package declares none of that kind or was queried without
		// the matching GET_ flag, so each is checked before iterating.
		if (activities != null) {
			for (ActivityInfo i : activities) {
				components.add(i.name);
				// If a name appears more than once, the map keeps the last flag seen while
				// components keeps every copy.
				enabledSettings.put(i.name, i.enabled);
			}
		}
		if (receivers != null) {
			for (ActivityInfo i : receivers) {
				components.add(i.name);
				enabledSettings.put(i.name, i.enabled);
			}
		}
		if (services != null) {
			for (ServiceInfo i : services) {
				components.add(i.name);
				enabledSettings.put(i.name, i.enabled);
			}
		}
		List<AdProvider> adProviders = new ArrayList<AdProvider>();
		for (String name : components) {
			for (AdProvider ap : mAdProviders) {
				if (name.startsWith(ap.getComponentName())) {
					// The key always exists because every name in components was also put in the
					// map, so this unboxing never meets null.
					boolean defaultEnabled = enabledSettings.get(name);
					// Combines the manifest flag with any state set at runtime through
					// PackageManager, so a component switched off with setComponentEnabledSetting
					// is reported as disabled.
					boolean enabled = isComponentEnabled(mPm,
							packageInfo.packageName, name, defaultEnabled);
					AdProvider adProvider = new AdProvider(ap.getProvider(),
							name, ap.getAdType());
					adProvider.setEnabled(enabled);
					adProviders.add(adProvider);
					break;
				}
			}
		}
		Collections.sort(adProviders, mAdProviderComparator);
		return adProviders;
	}

	/**
	 * Posting instead of calling directly keeps listener code on the Handler's thread, and posts
	 * from one scan run in FIFO order.
	 */
	private void notifyStart() {
		if (mOnScanListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mOnScanListener.onStart();
				}
			});
		}
	}

	private void notifyScanStarted(final int numPackages) {
		if (mOnScanListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mOnScanListener.onScanning(numPackages);
				}
			});
		}
	}

	private void notifyProgressUpdate(final PackageInfo packageInfo, final ScannedApp scannedApp, final int progress) {
		if (mOnScanListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mOnScanListener.onProgressUpdate(packageInfo, scannedApp, progress);
				}
			});
		}
	}

	private void notifyScanFinished(final List<ScannedApp> scannedApps) {
		if (mOnScanListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mOnScanListener.onFinished(scannedApps);
				}
			});
		}
	}

	/**
	 * Starts the scan on a new thread and returns at once, so results reach the caller only
	 * through the listener. An exception from the scan is caught and dropped; onFinished is posted
	 * last, so in that case it is never posted.
	 */
	public void scanApps(final boolean scanSystemApps) {
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					getScannedApps(scanSystemApps);
				} catch (Exception e) {}
			}
		}.start();
	}

	/**
	 * Runs the whole scan on the calling thread and also returns the list, blocking for the
	 * package query and all matching.
	 */
	public List<ScannedApp> getScannedApps(final boolean scanSystemApps) {
		notifyStart();
		final List<ScannedApp> scannedApps = new ArrayList<ScannedApp>();
		int progress;
		if (mPm == null)
			mPm = mContext.getPackageManager();
		// GET_DISABLED_COMPONENTS makes disabled components appear in the arrays, so an ad
		// component already switched off is still found and reported with enabled false.
		List<PackageInfo> packages = mPm.getInstalledPackages(PackageManager.GET_SERVICES
				| PackageManager.GET_ACTIVITIES
				| PackageManager.GET_RECEIVERS
				| PackageManager.GET_DISABLED_COMPONENTS);
		final int numPackages = packages.size();
		notifyScanStarted(numPackages);
		// progress + 1 counts packages handled so far: with 40 packages the updates run 1 to 40,
		// and each package sends exactly one update whether skipped, empty or matched.
		for (progress = 0; progress < numPackages; ++progress) {
			final PackageInfo packageInfo = packages.get(progress);
			final ApplicationInfo ai = packageInfo.applicationInfo;
			// System packages are skipped unless scanSystemApps is true; they still count toward
			// progress, with a null ScannedApp.
			if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && !scanSystemApps) {
				notifyProgressUpdate(packageInfo, null, progress + 1);
				continue;
			}
			List<AdProvider> adProviders = getAdProviders(packageInfo);
			if (adProviders.isEmpty()) {
				notifyProgressUpdate(packageInfo, null, progress + 1);
			} else {
				final ScannedApp scannedApp = new ScannedApp();
				scannedApp.setAdProviders(adProviders);
				scannedApp.setAppIcon(ai.loadIcon(mPm));
				scannedApp.setAppName(ai.loadLabel(mPm).toString());
				scannedApp.setPackageInfo(packageInfo);
				scannedApps.add(scannedApp);
				notifyProgressUpdate(packageInfo, scannedApp, progress + 1);
			}
		}
		// Sorted before posting, so the listener and the return value get the same list in
		// app-name order.
		Collections.sort(scannedApps, mScannedAppComparator);
		notifyScanFinished(scannedApps);
		return scannedApps;
	}

	/**
	 * Resolves the effective enabled state: DEFAULT falls back to the manifest value passed in,
	 * DISABLED gives false, and every other state returns true.
	 */
	public static final boolean isComponentEnabled(PackageManager pm,
			String packageName, String cls, boolean defaultEnabled) {
		ComponentName cn = new ComponentName(packageName, cls);
		int enabled = pm.getComponentEnabledSetting(cn);
		switch (enabled) {
		case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
			return defaultEnabled;
		case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
			return false;
		}
		return true;
	}
}
