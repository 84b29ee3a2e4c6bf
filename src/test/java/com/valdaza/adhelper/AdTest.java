/*
 * Tests the ad helper against the local file server. Loading from the server's JSON puts a banner
 * in the layout that opens a store page and schedules a popup shown once per popup id; saved
 * settings load back unchanged; an AdMob view appears only when enabled and listed, followed by a
 * fallback image; a saved banner loads on a worker thread; and a missing ad page gives AdInfo's
 * default values. Each test starts from a new activity whose content is one empty LinearLayout
 * that Ad fills.
 */
package com.valdaza.adhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.valdaza.Ui;
import com.valdaza.apps.ad.blocker.R;
import com.valdaza.starts.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.FileServer;

@RunWith(RobolectricTestRunner.class)
public class AdTest {

	private Activity activity;
	private LinearLayout layout;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		FileServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		layout = new LinearLayout(activity);
		activity.setContentView(layout);
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	private Ad loadFromJson() throws Exception {
		Ad ad = new Ad(activity, layout, R.drawable.block);
		ad.loadAdFromJSON();
		// Loading is asynchronous, so this waits until Ad has added its first view before the test
		// reads it.
		Ui.waitFor(() -> layout.getChildCount() > 0);
		return ad;
	}

	@Test
	public void theServersJsonGivesTheBannerAndAOneTimePopup() throws Exception {
		loadFromJson();
		ImageView banner = (ImageView) layout.getChildAt(0);
		assertTrue(banner.getDrawable() instanceof BitmapDrawable);
		banner.performClick();
		assertEquals(Uri.parse("market://details?id=org.example.pro"),
				shadowOf(activity).getNextStartedActivity().getData());

		// 1100 ms moves the looper clock past the popup's one-second delay.
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Go ad-free", shadowOf(popup).getTitle().toString());
		popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// settle(0) still idles the looper twice around a 50 ms sleep, letting the button's work
		// finish.
		Screen.settle(0);
		assertEquals(Uri.parse("market://details?id=org.example.pro"),
				shadowOf(activity).getNextStartedActivity().getData());
		// The shown popup's id is stored; the second load below depends on it to skip the popup.
		assertEquals(3, prefs.getInt("popup_ad_id", 0));

		// the same popup id is not shown again
		ShadowAlertDialog.reset();
		// Emptying the layout makes loadFromJson wait for a new banner instead of returning at
		// once.
		layout.removeAllViews();
		loadFromJson();
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void savedSettingsComeBackWhole() throws Exception {
		// Saves what the JSON gave, copies it, loads it into a second Ad, wipes the preferences
		// and saves again; the two maps must then be equal.
		loadFromJson().saveSettings();
		Map<String, ?> saved = new HashMap<String, Object>(prefs.getAll());
		Ad fromSettings = new Ad(activity, layout, R.drawable.block);
		fromSettings.loadFromSettings();
		prefs.edit().clear().commit();
		fromSettings.saveSettings();
		// After the wipe, saveSettings must not write the app-use count, so it is dropped from the
		// expected map too.
		saved.remove(Ad.KEY_APP_USES);
		assertEquals(1, saved.get("popup_min_uses"));
		assertEquals(saved, prefs.getAll());
	}

	@Test
	public void admobIsUsedWhenEnabledAndListedAndFallsBackWhenNoAdComes() {
		// Both AdMob flags on and the popup off, so only the banner path runs.
		prefs.edit().putBoolean("enable_admob", true).putBoolean("admob_sdk_versions", true)
				.putBoolean("popup_ad", false).commit();
		Ad ad = new Ad(activity, layout, R.drawable.block);
		ad.loadFromSettings();
		assertTrue(layout.getChildAt(0) instanceof AdView);
		// the stand-in never has an ad, so the fallback image follows it, once
		assertTrue(layout.getChildAt(1) instanceof ImageView);
		// Requesting again drives the failed-ad path a second time.
		ad.getAdmobView().loadAd(new AdRequest());
		assertEquals(2, layout.getChildCount());

		layout.removeAllViews();
		// With the SDK not listed, no AdView is added even though enable_admob is still true.
		prefs.edit().putBoolean("admob_sdk_versions", false).commit();
		new Ad(activity, layout, R.drawable.block).loadFromSettings();
		assertEquals(1, layout.getChildCount());
		assertFalse(layout.getChildAt(0) instanceof AdView);
	}

	@Test
	public void theSavedBannerIsFetchedOffTheMainThread() throws Exception {
		// The SDK flag is off so the saved banner URL, not AdMob, is used.
		prefs.edit().putBoolean("admob_sdk_versions", false)
				.putString("ad_banner", "https://adhost.example/ads/banner.png").commit();
		new Ad(activity, layout, R.drawable.block).loadFromSettings();
		// nothing is shown yet: the main thread did not wait for the image
		assertEquals(0, layout.getChildCount());
		// The image appears once the worker thread has posted it to the looper.
		Ui.waitFor(() -> layout.getChildCount() > 0);
		assertTrue(((ImageView) layout.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void aMissingPageGivesTheDefaults() {
		// A page the server does not have; parsing still returns an AdInfo, filled from the VAL_
		// constants.
		AdInfo info = new AdParser("https://adhost.example/ads/missing.js").parseAdInfo();
		assertEquals(AdInfo.VAL_AD_BANNER, info.getInappBannerUrl());
		assertEquals(AdInfo.VAL_POPUP_MIN_USES, info.getPopupMinUses());
		assertEquals(AdInfo.VAL_ADMOB_SDK_VERSIONS.length, info.getAdmobSdkVersions().length);
		assertEquals(AdInfo.VAL_INAPP_URL, info.getInappUrl());
	}
}
