/*
 * Tests that the reboot dialog, the shortcut and the reboot prompt send the expected commands,
 * read back through Ui.deviceLog. setUp clears that log so each test sees only its own commands.
 * Creating Ui.DEVICE_REFUSES makes commands fail, which lets the error toast be checked.
 */
package com.valdaza.rebooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.valdaza.Ui;
import com.valdaza.apps.root.Rebooter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RebooterTest {

	@Before
	public void setUp() {
		Ui.clearDeviceLog();
	}

	@Test
	public void eachOptionReachesTheDevice() throws Exception {
		// The command strings in menu order. A plain reboot is logged as "reboot " with a trailing
		// space.
		List<String> expected = Arrays.asList("reboot ", "killall zygote", "reboot recovery",
				"reboot bootloader", "reboot -p", "killall com.android.systemui");
		// Choosing an item finishes the activity, so each option needs a new one.
		for (int option = 0; option < expected.size(); option++) {
			Activity activity = Robolectric.buildActivity(RebooterActivity.class).setup().get();
			Ui.clickItem(option);
			assertTrue(activity.isFinishing());
		}
		assertEquals(expected, Ui.deviceLog());
	}

	@Test
	public void cancelFinishesAndAFailureShowsTheToast() throws Exception {
		Activity activity = Robolectric.buildActivity(RebooterActivity.class).setup().get();
		Ui.click(Ui.dialogView(), "Cancel");
		assertTrue(activity.isFinishing());

		// While this file exists the command fails. It is deleted at the end so later tests can
		// run commands again.
		Ui.DEVICE_REFUSES.getParentFile().mkdirs();
		Ui.DEVICE_REFUSES.createNewFile();
		Robolectric.buildActivity(RebooterActivity.class).setup();
		Ui.clickItem(0);
		assertEquals("Error running the command", ShadowToast.getTextOfLatestToast());
		Ui.DEVICE_REFUSES.delete();
	}

	@Test
	public void shortcutIsCreatedAndRun() throws Exception {
		Activity creator = Robolectric.buildActivity(RebootShortcut.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		// Spinner position 5 with the name "Off" yields a shortcut whose option extra is "Power
		// off", which runs "reboot -p".
		Ui.find(Ui.dialogView(), Spinner.class).setSelection(5);
		Ui.find(Ui.dialogView(), EditText.class).setText("Off");
		Ui.click(Ui.dialogView(), "Create");
		assertTrue(creator.isFinishing());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast sent is the one that installs the shortcut.
		Intent install = sent.get(sent.size() - 1);
		assertEquals(RebootShortcut.INSTALL_SHORTCUT, install.getAction());
		assertEquals("Off", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("Power off", shortcut.getStringExtra(RebootShortcut.EXTRA_REBOOT_OPTION));

		// Launching with the shortcut's intent runs its command with no dialog and finishes.
		Activity runner = Robolectric.buildActivity(RebootShortcut.class, shortcut).setup().get();
		assertTrue(runner.isFinishing());
		assertEquals(Arrays.asList("reboot -p"), Ui.deviceLog());

		// EXECUTE_SHORTCUT with no option extra finishes and runs nothing, so the log stays at one
		// entry.
		Activity empty = Robolectric.buildActivity(RebootShortcut.class,
				new Intent(RebootShortcut.EXECUTE_SHORTCUT)).setup().get();
		assertTrue(empty.isFinishing());
		assertEquals(1, Ui.deviceLog().size());

		Activity cancelled = Robolectric.buildActivity(RebootShortcut.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		Ui.click(Ui.dialogView(), "Cancel");
		assertTrue(cancelled.isFinishing());
	}

	@Test
	public void promptRebootRemembersNeverShowAgainAndReboots() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RebootHelper.promptReboot(activity, true, "prompt_reboot");
		// Ticking the box stores false under the given key at once, before any button is pressed.
		Ui.find(Ui.dialogView(), CheckBox.class).performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
				.getBoolean("prompt_reboot", true));
		Ui.click(Ui.dialogView(), "Yes");
		assertFalse(Ui.dialog().isShowing());
		assertEquals(Arrays.asList("reboot "), Ui.deviceLog());

		// Given an array of options, the dialog lists only those, so item 0 is the bootloader
		// reboot, logged as the second entry.
		RebootHelper.promptReboot(activity, new Rebooter.RebootOption[] {
				Rebooter.RebootOption.Reboot_Bootloader });
		Ui.clickItem(0);
		assertEquals("reboot bootloader", Ui.deviceLog().get(1));
	}
}
