/*
 * Checks PinActivity in its three modes, then the PIN lock in front of installing hosts from the
 * ad blocker page. The saved PIN carries over between activities within a test, so each step
 * depends on the one before. PinActivity's result code is passed back to the calling activity
 * explicitly with receiveResult.
 */
package com.valdaza.apps.ad.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.valdaza.Ui;
import com.valdaza.apps.ad.blocker.activities.AdBlockerActivity;
import com.valdaza.apps.ad.blocker.pin.PinActivity;
import com.valdaza.starts.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PinTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds and fully starts a PinActivity for the given intent; the "mode" extra picks its
	 * behaviour.
	 */
	private static PinActivity pin(Intent intent) {
		return Robolectric.buildActivity(PinActivity.class, intent).setup().get();
	}

	private static void enter(Activity pin, String digits) {
		((EditText) pin.findViewById(R.id.pin_entry)).setText(digits);
		pin.findViewById(R.id.pin_ok).performClick();
	}

	private Intent mode(int mode) {
		return new Intent(context, PinActivity.class).putExtra("mode", mode);
	}

	@Test
	public void aPinIsSetThenChanged() {
		PinActivity set = pin(mode(PinActivity.MODE_SET));
		// Fewer than four digits are refused with a toast and the activity stays open; 1234 is
		// accepted with RESULT_OK.
		enter(set, "12");
		assertEquals("A PIN has 4 digits or more", ShadowToast.getTextOfLatestToast());
		enter(set, "1234");
		assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());

		PinActivity change = pin(mode(PinActivity.MODE_CHANGE));
		enter(change, "9999");
		assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
		// Change mode first takes the current PIN, 1234, and stays open for the new one; entering
		// 5678 then finishes it.
		enter(change, "1234");
		assertFalse(change.isFinishing());
		enter(change, "5678");
		assertTrue(change.isFinishing());

		PinActivity ask = pin(mode(PinActivity.MODE_ASK));
		// In ask mode the old PIN no longer matches, and only the new 5678 gives RESULT_OK.
		enter(ask, "1234");
		assertFalse(ask.isFinishing());
		enter(ask, "5678");
		assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
	}

	@Test
	public void theLockAsksBeforeAnInstallAndAWrongPinOrBackStopsIt() throws Exception {
		File hosts = Screen.prepareAdBlocker(context);
		Files.write(hosts.toPath(), "127.0.0.1 a.example\n".getBytes());
		// hosts.local is removed so that its absence later shows the cancelled install wrote
		// nothing.
		new File(context.getFilesDir(), "hosts.local").delete();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("lock_adblock_with_pin", true)
				.putBoolean("adblock_check_for_updates_on_start", false)
				.putBoolean("show_dns_changer_warning_ics", false).commit();
		// A PIN is set before the page is built, so the lock applies to the install button.
		enter(pin(mode(PinActivity.MODE_SET)), "4321");
		Activity adBlocker = Robolectric.buildActivity(AdBlockerActivity.class).setup().get();

		adBlocker.findViewById(R.id.adblock_btn).performClick();
		Intent ask = shadowOf(adBlocker).getNextStartedActivityForResult().intent;
		assertEquals(PinActivity.MODE_ASK, ask.getIntExtra("mode", 0));
		PinActivity back = pin(ask);
		back.onBackPressed();
		// The PIN activity's result code is handed to the page explicitly. After back it is a
		// cancel, so no install follows.
		shadowOf(adBlocker).receiveResult(ask, shadowOf(back).getResultCode(), null);
		Screen.settle(300);
		assertFalse(new File(context.getFilesDir(), "hosts.local").exists());

		adBlocker.findViewById(R.id.adblock_btn).performClick();
		ask = shadowOf(adBlocker).getNextStartedActivityForResult().intent;
		PinActivity right = pin(ask);
		enter(right, "0000");
		// A wrong PIN keeps the prompt open and sets no result.
		assertFalse(right.isFinishing());
		enter(right, "4321");
		shadowOf(adBlocker).receiveResult(ask, shadowOf(right).getResultCode(), null);
		// no list is on, so the install turns ad blocking off
		Ui.waitFor(() -> new String(Files.readAllBytes(hosts.toPath())).startsWith("# hosts.local"));
	}
}
