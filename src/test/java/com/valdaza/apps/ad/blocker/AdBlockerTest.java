/*
 * Tests the Ad Blocker activity on a real hosts file under target/hosts, with block lists fetched
 * from the local file server. Each test starts with no hosts file and with the start-up update
 * check and DNS warning off, writes the hosts content it needs, then start opens the activity and
 * waits for its status. The cases cover counts and switches read from the file, installing lists
 * with a custom IP and user blacklist rows, disabling, backup and restore through menus and
 * dialogs, opening the file in another app, and the update check at start.
 */
package com.valdaza.apps.ad.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.valdaza.Ui;
import com.valdaza.apps.ad.blocker.activities.AdBlockerActivity;
import com.valdaza.apps.ad.blocker.util.AdDatabase;
import com.valdaza.apps.ad.blocker.util.Consts;
import com.valdaza.starts.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

@RunWith(RobolectricTestRunner.class)
public class AdBlockerTest {

	/**
	 * Ids of the activity's options-menu items, passed to Ui.menu.
	 */
	private static final int MENU_DISABLE_AD_BLOCKING = 1;
	private static final int MENU_OPEN_HOSTS = 3;
	private static final int MENU_BACKUP_HOSTS = 4;
	private static final int MENU_RESTORE_HOSTS = 5;

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	private File hosts;

	@Before
	public void setUp() throws Exception {
		// Starts the file server, points adblocker_hosts_path at target/hosts/hosts and registers
		// that disk with StatFs; the file is then deleted so each test writes its own.
		hosts = Screen.prepareAdBlocker(context);
		hosts.delete();
		// The update check is switched back on only in the test that covers it.
		prefs.edit().putBoolean("adblock_check_for_updates_on_start", false)
				.putBoolean("show_dns_changer_warning_ics", false).commit();
	}

	private Activity start() throws Exception {
		Activity activity = Robolectric.buildActivity(AdBlockerActivity.class).setup().get();
		// The path text stays empty until the activity has loaded its status, so this waits for
		// it.
		Ui.waitFor(() -> text(activity, R.id.hosts_path).length() > 0);
		return activity;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean on(Activity activity, int id) {
		return ((Switch) activity.findViewById(id)).isChecked();
	}

	private String hostsText() throws Exception {
		return new String(Files.readAllBytes(hosts.toPath()));
	}

	@Test
	public void statusShowsTheHostsFile() throws Exception {
		// Two entries under the adblock header and one real entry under riskblock; localhost is
		// not counted, giving 3. A section header present turns its switch on, so ad and risky are
		// on, porn and casino off.
		Files.write(hosts.toPath(), ("# hosts.adblock\n127.0.0.1 a.example\n127.0.0.1 b.example\n"
				+ "# hosts.riskblock\n127.0.0.1 c.example\n127.0.0.1 localhost\n").getBytes());
		Activity activity = start();
		assertEquals("3", text(activity, R.id.total_blocked));
		assertEquals(hosts.getPath(), text(activity, R.id.hosts_path));
		// The size is the file's byte length followed by " B".
		assertEquals(hosts.length() + " B", text(activity, R.id.hosts_size));
		// Two-digit day and month fields, a four-digit year and a 12-hour time ending in AM or PM.
		assertTrue(text(activity, R.id.last_modified).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d [AP]M"));
		assertTrue(on(activity, R.id.toggle_ad_block));
		assertFalse(on(activity, R.id.toggle_porn_block));
		assertFalse(on(activity, R.id.toggle_casino_block));
		assertTrue(on(activity, R.id.toggle_risky_block));
	}

	@Test
	public void installDownloadsTheListsAndWritesThemWithTheCustomIp() throws Exception {
		// The cached lists are deleted so both are fetched from the server.
		new File(context.getFilesDir(), "hosts.adblock").delete();
		new File(context.getFilesDir(), "hosts.casinoblock").delete();
		AdDatabase db = new AdDatabase(context);
		db.open(false);
		// The last argument 1 marks an enabled row and 0 a disabled one: the hosts file below gets
		// mine.example but not off.example.
		db.createRow(AdDatabase.BLACKLIST, "mine.example", "127.0.0.1", 1);
		db.createRow(AdDatabase.BLACKLIST, "off.example", "127.0.0.1", 0);
		db.close();
		Activity activity = start();
		((Switch) activity.findViewById(R.id.toggle_ad_block)).setChecked(true);
		((Switch) activity.findViewById(R.id.toggle_casino_block)).setChecked(true);
		((RadioButton) activity.findViewById(R.id.radio_btn02)).setChecked(true);
		((EditText) activity.findViewById(R.id.edit_custom_ip)).setText("10.0.0.1");
		activity.findViewById(R.id.adblock_btn).performClick();

		// Either dialog marks the end of the install: the reboot prompt or the one offering Never
		// show again.
		Ui.waitFor(() -> Ui.withText(Ui.dialogView(), "Reboot now?") != null
				|| Ui.withText(Ui.dialogView(), "Never show again") != null);
		String text = hostsText();
		assertTrue(text.startsWith(Consts.Hosts.HOSTS_HEADER.substring(0, 40)));
		assertTrue(text.contains("\n127.0.0.1 localhost\n"));
		// The custom IP replaces each list entry's address, followed by one space, while the user
		// entry below is padded with four spaces.
		assertTrue(text.contains("# hosts.adblock\n10.0.0.1 adblock1.example\n"));
		assertTrue(text.contains("# hosts.casinoblock\n10.0.0.1 casinoblock1.example\n"));
		assertFalse(text.contains("pornblock"));
		assertTrue(text.contains("10.0.0.1    mine.example"));
		assertFalse(text.contains("off.example"));
		assertEquals("10.0.0.1", prefs.getString("custom_ip", null));
		// every app reads it, no app but root writes it
		assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(hosts.toPath())));
		// The downloaded list stays in the app's files directory after it is written into the
		// hosts file.
		assertTrue(new File(context.getFilesDir(), "hosts.casinoblock").exists());
		// 3 + 3 list entries and 1 user entry; the header's lines are not counted
		assertEquals("7", text(activity, R.id.total_blocked));
		assertNotNull(Ui.find(Ui.dialogView(), CheckBox.class));
	}

	@Test
	public void disableWritesTheDownloadedLocalHosts() throws Exception {
		// hosts.local is removed first, so disabling has to fetch it again.
		File local = new File(context.getFilesDir(), "hosts.local");
		local.delete();
		Files.write(hosts.toPath(), "# hosts.adblock\n127.0.0.1 a.example\n".getBytes());
		Activity activity = start();
		Ui.menu(activity, MENU_DISABLE_AD_BLOCKING);
		// Disabling replaces the whole hosts file with hosts.local, byte for byte.
		Ui.waitFor(() -> hostsText().startsWith("# hosts.local"));
		assertTrue(local.exists());
		assertEquals(new String(Files.readAllBytes(local.toPath())), hostsText());
		// With no adblock section left in the file, the ad switch turns off.
		Ui.waitFor(() -> !on(activity, R.id.toggle_ad_block));
	}

	@Test
	public void backupWithANameAndNotWithABlankOne() throws Exception {
		Files.write(hosts.toPath(), "127.0.0.1 a.example\n".getBytes());
		File backups = new File(Consts.Places.HOSTS_BACKUPS_DIRECTORY);
		Activity activity = start();
		Ui.menu(activity, MENU_BACKUP_HOSTS);
		EditText name = Ui.find(Ui.dialogView(), EditText.class);
		// The dialog proposes a name that starts with hosts_.
		assertTrue(name.getText().toString().startsWith("hosts_"));
		// A name of only spaces counts as blank, so Save leaves the dialog open.
		name.setText("   ");
		Ui.click(Ui.dialogView(), "Save");
		assertTrue(Ui.dialog().isShowing());
		name.setText("mine");
		Ui.click(Ui.dialogView(), "Save");
		Ui.waitFor(() -> "Backup complete".equals(ShadowToast.getTextOfLatestToast()));
		// The backup is a plain copy of the hosts file under the typed name.
		assertEquals("127.0.0.1 a.example\n", new String(Files.readAllBytes(new File(backups, "mine").toPath())));
	}

	@Test
	public void restoreABackupOrToastWhenThereIsNone() throws Exception {
		File backups = new File(Consts.Places.HOSTS_BACKUPS_DIRECTORY);
		// listFiles returns null when the directory is missing, so the loop then runs over an
		// empty array.
		for (File f : backups.listFiles() == null ? new File[0] : backups.listFiles()) {
			f.delete();
		}
		// Removing the directory tests the no-directory case; the mkdirs below then tests an empty
		// one, and both must toast No backups found.
		backups.delete();
		Activity activity = start();
		Ui.menu(activity, MENU_RESTORE_HOSTS);
		assertEquals("No backups found", ShadowToast.getTextOfLatestToast());
		backups.mkdirs();
		// Reset so the second assertion sees a new toast, not the one left from the first.
		ShadowToast.reset();
		Ui.menu(activity, MENU_RESTORE_HOSTS);
		assertEquals("No backups found", ShadowToast.getTextOfLatestToast());

		Files.write(new File(backups, "old").toPath(), "# hosts.pornblock\n127.0.0.1 p.example\n".getBytes());
		Ui.menu(activity, MENU_RESTORE_HOSTS);
		// Row 0 is old, the only backup.
		Ui.clickItem(0);
		Ui.waitFor(() -> "Restore complete".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("# hosts.pornblock\n127.0.0.1 p.example\n", hostsText());
		// The restored file has a pornblock section, so that switch turns on.
		assertTrue(on(activity, R.id.toggle_porn_block));
	}

	@Test
	public void openWithStartsTheChosenViewer() throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(Uri.parse("file://" + hosts.getPath()), "text/*");
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "org.example.viewer";
		viewer.activityInfo.name = "org.example.viewer.TextViewer";
		viewer.nonLocalizedLabel = "Text viewer";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(view, viewer);
		Activity activity = start();
		Ui.menu(activity, MENU_OPEN_HOSTS);
		Ui.clickItem(0);
		// The started intent targets the chosen viewer and carries the hosts file's path.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("org.example.viewer.TextViewer", started.getComponent().getClassName());
		assertEquals(hosts.getPath(), started.getData().getPath());
	}

	@Test
	public void updateCheckAtStartDropsOldListsAndNotifies() throws Exception {
		String[] lists = { "adblock", "pornblock", "casinoblock", "riskblock" };
		SharedPreferences.Editor editor = prefs.edit();
		// Each cached list gets old content and version 1, so any higher version on the server
		// counts as an update.
		for (String list : lists) {
			Files.write(new File(context.getFilesDir(), "hosts." + list).toPath(), "old".getBytes());
			editor.putInt(list + "_ver", 1);
		}
		editor.putBoolean("adblock_check_for_updates_on_start", true).commit();
		start();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The file and version checks below wait until notification 68186 has been posted.
		Ui.waitFor(() -> shadowOf(nm).getNotification(68186) != null);
		// Lists updated on the server are deleted and their new version stored: casinoblock goes
		// to 3 and its file is gone, while riskblock stays at 1 and keeps its file.
		assertFalse(new File(context.getFilesDir(), "hosts.adblock").exists());
		assertTrue(new File(context.getFilesDir(), "hosts.pornblock").exists());
		assertFalse(new File(context.getFilesDir(), "hosts.casinoblock").exists());
		assertTrue(new File(context.getFilesDir(), "hosts.riskblock").exists());
		assertEquals(3, prefs.getInt("casinoblock_ver", 0));
		assertEquals(1, prefs.getInt("riskblock_ver", 0));
	}
}
