/*
 * Exercises the ad detector page against a fake package list. setUp installs six packages through
 * Robolectric's shadow package manager, and each test opens the page with startDetector, which
 * waits until the scan has listed the expected number of apps. The tests check which apps the scan
 * lists, their order and provider names, and the commands and intents the row actions produce.
 * They also check the notification that live detection raises for a newly added app. Preferences
 * that turn off start-up prompts are written before the activity is built.
 */
package com.valdaza.apps.ad.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.valdaza.Ui;
import com.valdaza.apps.ad.blocker.activities.AdBlockerActivity;
import com.valdaza.apps.ad.blocker.receivers.PackageReceiver;
import com.valdaza.apps.ad.blocker.types.ScannedApp;
import com.valdaza.apps.dialogs.EasyDialog.ListItem;
import com.valdaza.starts.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdDetectorTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Every test install goes through this shadow, so the page's PackageManager sees the packages
	 * that setUp and the tests add.
	 */
	private final ShadowPackageManager pm = shadowOf(context.getPackageManager());

	/**
	 * Builds and registers a package whose activities are named by the varargs. Passing an ad
	 * library's activity class, such as com.google.ads.AdActivity, is what makes an app appear
	 * with a provider. With no varargs the package gets an empty activity array.
	 */
	private PackageInfo install(String packageName, String label, boolean system, String... activities) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		// The system flag decides whether a package is reached only once
		// scan_system_apps_for_ad_detection is on, which is why the first test's count goes from 2
		// to 3.
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		info.activities = new ActivityInfo[activities.length];
		for (int i = 0; i < activities.length; i++) {
			info.activities[i] = new ActivityInfo();
			info.activities[i].name = activities[i];
			info.activities[i].packageName = packageName;
			info.activities[i].enabled = true;
			info.activities[i].applicationInfo = info.applicationInfo;
		}
		pm.installPackage(info);
		return info;
	}

	@Before
	public void setUp() throws Exception {
		// Both prompts are switched off before any activity is built, and commit() writes
		// synchronously, so the values are stored before setUp goes on.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("adblock_check_for_updates_on_start", false)
				.putBoolean("show_dns_changer_warning_ics", false).commit();
		Screen.prepareAdBlocker(context);
		// Of these packages, zed and alpha carry ad activities, plain has none, and system has one
		// but is a system app. The settings and store packages are system apps with no activities.
		// So two apps are listed by default and three once system apps are scanned.
		install("org.example.zed", "Zed game", false, "org.example.zed.Main", "com.google.ads.AdActivity");
		install("org.example.alpha", "Alpha news", false, "com.mopub.mobileads.MoPubActivity");
		install("org.example.plain", "Plain app", false, "org.example.plain.Main");
		install("org.example.system", "System ads", true, "com.airpush.android.PushAds");
		install("com.android.settings", "Settings", true);
		install("com.android.vending", "Store", true);
	}

	/** Starts the detector's page and waits until its scan has listed this many apps. */
	private Activity startDetector(int apps) throws Exception {
		Activity activity = Robolectric.buildActivity(AdBlockerActivity.class).setup().get();
		((SherlockActivity) activity).getSupportActionBar().setSelectedNavigationItem(1);
		ListView list = (ListView) activity.findViewById(R.id.listview);
		Ui.waitFor(() -> list.getCount() == apps);
		return activity;
	}

	@Test
	public void scanListsTheAppsWithAdComponentsByName() throws Exception {
		// Rows come back sorted by app name: "Alpha news" (MoPub) is row 0 and "Zed game" (AdMob)
		// is row 1, even though zed was installed first.
		ListView list = (ListView) startDetector(2).findViewById(R.id.listview);
		ScannedApp first = (ScannedApp) list.getAdapter().getItem(0);
		assertEquals("Alpha news", first.getAppName());
		assertEquals("MoPub", first.getProvidersStr());
		// The second row is checked through its rendered view rather than its ScannedApp, so the
		// adapter's binding of providers into R.id.app_providers is covered too.
		assertEquals("AdMob", ((TextView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.app_providers)).getText().toString());

		// Turning on system app scanning adds only org.example.system, because the settings and
		// store packages still have no ad activity; a fresh page therefore lists 3.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("scan_system_apps_for_ad_detection", true).commit();
		startDetector(3);
	}

	@Test
	public void theActionsDisableComponentsThroughPmAndStartTheirScreens() throws Exception {
		Activity activity = startDetector(2);
		ListView list = (ListView) activity.findViewById(R.id.listview);
		// Clearing the log first means the later assertion sees only the pm command issued by this
		// test.
		Ui.clearDeviceLog();

		// Position 1 is the Zed game row, and each click opens its action list. The item index
		// picks the action: 2 lists providers, 0 uninstalls, 3 opens app details and 4 opens the
		// store page.
		list.performItemClick(null, 1, 1);
		Ui.clickItem(2);
		ListItem admob = ((com.valdaza.apps.dialogs.EasyDialog) Ui.dialog()).getListItem(0);
		assertEquals("AdMob", admob.label);
		// The provider dialog lists AdMob as checked. Picking it logs a pm disable for the exact
		// package/activity pair installed in setUp.
		assertTrue(admob.checked);
		Ui.clickItem(0);
		assertEquals(Arrays.asList("pm disable org.example.zed/com.google.ads.AdActivity"), Ui.deviceLog());

		list.performItemClick(null, 1, 1);
		Ui.clickItem(0);
		// Uninstall is requested through an ACTION_DELETE intent whose data is the clicked app's
		// package: URI, not through a pm command.
		Intent uninstall = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals(Uri.parse("package:org.example.zed"), uninstall.getData());

		list.performItemClick(null, 1, 1);
		Ui.clickItem(3);
		assertEquals("com.android.settings.applications.InstalledAppDetails",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(null, 1, 1);
		Ui.clickItem(4);
		assertEquals(Uri.parse("market://details?id=org.example.zed"),
				shadowOf(activity).getNextStartedActivity().getData());

		// a long press offers the same actions as a quick action popup
		Ui.longPress(list, 0);
		// The popup is read from the application shadow as the latest one shown. After Uninstall
		// is chosen it must be dismissed, and because row 0 was pressed the intent targets
		// org.example.alpha.
		android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		Ui.click(popup.getContentView(), "Uninstall");
		assertFalse(popup.isShowing());
		assertEquals(Uri.parse("package:org.example.alpha"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void liveDetectionNotifiesOfANewAppWithAds() throws Exception {
		Activity activity = startDetector(2);
		// Live detection is checked through this receiver's enabled state in the package manager
		// rather than through a preference.
		ComponentName receiver = new ComponentName(context, PackageReceiver.class);
		((Switch) activity.findViewById(R.id.toggle_live_detection)).setChecked(true);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				context.getPackageManager().getComponentEnabledSetting(receiver));

		// Robolectric files manifest receivers without their data scheme, so the system's delivery
		// of PACKAGE_ADDED to the now enabled receiver is done here
		install("org.example.later", "Later app", false, "com.inmobi.androidsdk.impl.AdActivity");
		new PackageReceiver().onReceive(context,
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.later")));
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are looked up under the new package name's hashCode, so the receiver is
		// expected to post under that id. The text joins the app label and provider, as in "Later
		// app: InMobi".
		Notification n = shadowOf(nm).getNotification("org.example.later".hashCode());
		assertEquals("Later app: InMobi", shadowOf(n).getContentText());
		assertEquals(AdBlockerActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		install("org.example.clean", "Clean app", false, "org.example.clean.Main");
		new PackageReceiver().onReceive(context,
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.clean")));
		// A package with no ad activity gets no notification under its id.
		assertNull(shadowOf(nm).getNotification("org.example.clean".hashCode()));
	}
}
