/*
 * Exercises the root toolkit classes on files in a fresh temporary folder made for each test. Most
 * tests call a toolkit method and then check its effect directly with java.nio, or check that the
 * expected shell command was issued. The ls-parsing test also feeds fixed busybox and toolbox
 * listing lines straight to FileInfo to check name, mode, size and date parsing, and Permission's
 * parsing of mode strings. The sqlite test writes a database with Android's API and reads it back
 * through SqliteHelper, and the last test switches the device and model reported by Build to pick
 * recovery commands.
 */
package com.valdaza.apps.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.valdaza.Ui;
import com.valdaza.apps.root.file.FileInfo;
import com.valdaza.apps.root.file.LS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RootToolkitTest {

	/**
	 * Resolved against the working folder the tests run in.
	 */
	private static final String BUSYBOX = new File("stubs/bin/busybox").getAbsolutePath();

	private File dir;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("root").toFile();
		Ui.clearDeviceLog();
	}

	/**
	 * Writes text into a file of that name in the test folder and returns it; an existing file of
	 * that name is overwritten.
	 */
	private File file(String name, String text) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	@Test
	public void busyboxVersionAppletsAndInstall() throws Exception {
		Busybox busybox = new Busybox(BUSYBOX);
		// The version is expected in the form v1.x.y, with both parts numeric.
		assertTrue(busybox.version.matches("v1\\.\\d+\\.\\d+"));
		assertTrue(busybox.hasApplet("sed"));
		assertTrue(busybox.isExecutable);
		// The static lookups by applet name must agree with the instance built from the full path.
		assertEquals(busybox.version, Busybox.getVersion("busybox"));
		assertTrue(Busybox.getApplets("busybox").contains("tar"));
		// symlinkBusybox links applets such as sed into the folder and reports success.
		assertTrue(Busybox.symlinkBusybox(BUSYBOX, dir.getPath()));
		assertTrue(Files.isSymbolicLink(new File(dir, "sed").toPath()));
		// a busybox whose install fails, where no link can be made either, says so
		File broken = file("brokenbox", "#!/bin/sh\nif [ \"$1\" = --list ]; then echo sed; exit 0; fi\nexit 1\n");
		broken.setExecutable(true);
		assertFalse(Busybox.symlinkBusybox(broken.getPath(), new File(dir, "none").getPath()));
	}

	@Test
	public void commandsOnFilesRunAsRoot() throws Exception {
		File a = file("a.txt", "one\ntwo\nthree\n");
		// chown takes user then group; the uid read back is 1, and the gid is 3 because chgrp runs
		// after it.
		assertTrue(RootCommands.chown(a.getPath(), "1", "2"));
		assertTrue(RootCommands.chgrp(a.getPath(), "3"));
		assertEquals(1, Files.getAttribute(a.toPath(), "unix:uid"));
		assertEquals(3, Files.getAttribute(a.toPath(), "unix:gid"));
		assertTrue(RootCommands.chmod(a, "0600"));
		// Reading the permission line and parsing it back must give the octal mode that chmod set.
		assertEquals("0600", Permission.parsePermissionMode(Permission.getPermissionLine(a.getPath())));

		File sub = new File(dir, "sub/deeper");
		// Neither sub nor deeper exists yet, so mkdir has to create both levels.
		assertTrue(RootCommands.mkdir(sub));
		File b = new File(sub, "b.txt");
		assertTrue(RootCommands.cp(a, b));
		// cat returns the content without its trailing newline.
		assertEquals("one\ntwo\nthree", RootCommands.cat(b));
		// a target of the same size but other content is copied over
		Files.write(b.toPath(), "ONE\nTWO\nTHREE\n".getBytes());
		// Both texts are 14 bytes (3+1+3+1+5+1), so only the content differs.
		assertTrue(RootCommands.cp(a, b));
		assertEquals("one\ntwo\nthree", RootCommands.cat(b));
		// head with 2 keeps the first two lines, again without a trailing newline.
		assertEquals("one\ntwo", RootCommands.head(b, 2));
		File c = new File(dir, "c.txt");
		assertTrue(RootCommands.mv(b, c));
		assertFalse(b.exists());
		File link = new File(dir, "links/c");
		// The folder links does not exist yet, so symlink has to create the link's parent folder.
		assertTrue(RootCommands.symlink(c, link));
		assertTrue(Files.isSymbolicLink(link.toPath()));
		// find returns File objects for matches under the folder; only c.txt matches, the link
		// named c does not.
		assertEquals(Arrays.asList(c), RootCommands.find(dir.getPath(), "c.txt"));
		// patterns reach find whole (the shell's own folder holds pom.xml), and a folder matches none
		File xml = file("d.xml", "");
		new File(dir, "e.log").mkdir();
		assertEquals(Arrays.asList(xml), RootCommands.find(dir.getPath(), "*.xml", "*.log"));
		File tar = new File(dir, "all.tar.gz");
		// The third file's name holds a space, so each path must reach tar as one argument.
		assertTrue(RootCommands.tar(tar, a.getPath(), c.getPath(), file("x y.txt", "z").getPath()));
		assertTrue(tar.length() > 0);
		assertTrue(RootCommands.rm(new File(dir, "sub")));
		assertFalse(new File(dir, "sub").exists());
		// An unset property yields the given default.
		assertEquals("fallback", RootCommands.getprop("no.such.property", "fallback"));
	}

	@Test
	public void processesAreFoundAndKillRequestsGoToTheDevice() throws Exception {
		File sleeper = new File(dir, "rootkitsleeper");
		// A copy of sleep under a unique name, so pidof and killall cannot match unrelated
		// processes.
		Files.copy(new File("/bin/sleep").toPath(), sleeper.toPath());
		sleeper.setExecutable(true);
		Process process = new ProcessBuilder(sleeper.getPath(), "30").start();
		try {
			// pidof can return null until the started process shows up.
			Ui.waitFor(() -> RootCommands.pidof("rootkitsleeper") != null);
			assertEquals(String.valueOf(process.pid()), RootCommands.pidof("rootkitsleeper"));
			assertTrue(RootCommands.kill("rootkitsleeper"));
			// kill is expected to send killall with the name, and that is the only command
			// expected.
			assertEquals(Arrays.asList("killall rootkitsleeper"), Ui.deviceLog());
		} finally {
			// Ends the sleeper whether or not the assertions passed.
			process.destroy();
		}
	}

	@Test
	public void mountsAreReadAndRemountedThroughTheDevice() throws Exception {
		List<Remounter.Mount> mounts = Remounter.getMounts();
		assertFalse(mounts.isEmpty());
		Remounter.Mount root = Remounter.getMount("/");
		assertNotNull(root);
		// getMount takes a mount point; a path that is not one gives null.
		assertNull(Remounter.getMount(dir.getPath() + "/none"));
		// getMountFromPath must pick the longest mount point that prefixes the path; the loop
		// checks that no matching mount is longer than the chosen one.
		Remounter.Mount deepest = Remounter.getMountFromPath(new File(dir, "x/y").getPath());
		for (Remounter.Mount mount : mounts) {
			if (dir.getPath().startsWith(mount.mountPoint + "/")) {
				assertTrue(mount.mountPoint.length() <= deepest.mountPoint.length());
			}
		}
		// Choose the opposite of the current mode so the remount is a real change.
		String other = Remounter.isMountedRw(root) ? "ro" : "rw";
		assertTrue(Remounter.remount(root, other));
		// Exactly one command is expected: mount with remount, the new mode, the device and /.
		assertEquals(Arrays.asList("mount -o remount," + other + " " + root.device + " /"), Ui.deviceLog());
		// Remounting to what getCurrentMount reports must issue no further command, so the count
		// stays at one.
		assertTrue(Remounter.remount(root, root.getCurrentMount()));
		assertEquals(1, Ui.deviceLog().size());
	}

	@Test
	public void lsLinesParseIntoFileInfos() throws Exception {
		File a = file("a file.txt", "12345");
		new File(dir, "folder").mkdir();
		Files.createSymbolicLink(new File(dir, "link").toPath(), new File(dir, "folder").toPath());
		Map<String, FileInfo> byName = new HashMap<String, FileInfo>();
		// Entries are keyed by filename, so the checks don't depend on the order list returns them
		// in.
		for (FileInfo info : new LS().path(dir.getPath()).list()) {
			byName.put(info.filename, info);
		}
		FileInfo file = byName.get("a file.txt");
		assertEquals(5, file.size);
		// The owner is expected as uid 0, in string form.
		assertEquals("0", file.uid);
		assertTrue(file.isFile());
		assertEquals(a.getPath(), file.getPath());
		assertTrue(byName.get("folder").isDirectory);
		FileInfo link = byName.get("link");
		assertTrue(link.isSymlink);
		// A link to a folder counts as both a symlink and a directory, and its target is given as
		// a full path.
		assertTrue(link.isDirectory);
		assertEquals(new File(dir, "folder").getPath(), link.symlinkPath);
		// a link's relative target is found beside the link
		Files.createSymbolicLink(new File(dir, "rel").toPath(), new File("folder").toPath());
		FileInfo rel = new FileInfo(new File(dir, "rel").getPath());
		assertEquals(new File(dir, "folder").getPath(), rel.symlinkPath);
		assertTrue(rel.isDirectory);
		// the parent entry sorts first, the rest by name
		List<FileInfo> sorted = new ArrayList<FileInfo>();
		for (String name : new String[] { "b", "..", "a" }) {
			sorted.add(new FileInfo());
			sorted.get(sorted.size() - 1).filename = name;
		}
		Collections.sort(sorted, new FileInfo.FileNameComparator());
		assertEquals("..", sorted.get(0).filename);
		assertEquals("a", sorted.get(1).filename);

		// busybox's long format, with the date read when the file can't be stat'ed
		FileInfo busybox = new FileInfo("/nowhere", "-rwsr-xr-x    1 0        2000        4096 Mar  4 12:30 su", false, false);
		assertEquals("su", busybox.filename);
		// rwsr-xr-x is 755 with setuid, and setuid adds 4000, giving 4755; the owner is 0, the
		// group 2000 and the size 4096.
		assertEquals("4755", busybox.getMode());
		assertEquals(4096, busybox.size);
		// The line has no year, so only month, day and time are compared.
		assertEquals("03-04 12:30", new SimpleDateFormat("MM-dd HH:mm").format(busybox.lastModified));
		// toolbox's short format: a symlink has no size column
		FileInfo toolbox = new FileInfo("/nowhere", "lrwxrwxrwx root     root              2013-05-01 09:15 sh -> mksh", true, false);
		assertEquals("sh", toolbox.filename);
		// Formatting the parsed date back with TOOLBOX_LS_DATE_FORMAT must give the text that was
		// in the line.
		assertEquals("2013-05-01 09:15", LS.TOOLBOX_LS_DATE_FORMAT.format(toolbox.lastModified));
		// Nine characters with no type letter; T is sticky without others' execute, so 644 plus
		// 1000 gives 1644.
		assertEquals("1644", Permission.parsePermissionMode("rw-r--r-T"));
		// Ten characters with the type letter; s in the group slot is setgid with execute, so 775
		// plus 2000 gives 2775.
		assertEquals("2775", Permission.parsePermissionMode("-rwxrwsr-x"));
	}

	@Test
	public void sqliteHelperReadsAndWritesThroughSqlite3() throws Exception {
		File db = new File(dir, "apps.db");
		// The database is built with Android's own SQLite API and closed before SqliteHelper opens
		// the file.
		SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
		sql.execSQL("CREATE TABLE apps (name TEXT PRIMARY KEY, note TEXT)");
		sql.execSQL("INSERT INTO apps VALUES ('one', NULL)");
		sql.close();
		SqliteHelper helper = new SqliteHelper(db);
		assertTrue(helper.getTables().contains("apps"));
		assertEquals(Arrays.asList("name", "note"), helper.getColumns("apps"));
		// The apostrophe in it's makes the helper handle a quote inside a value.
		assertTrue(helper.insertValues("apps", new String[] { "it's", "two" }));
		List<String[]> rows = helper.getRows("apps");
		// A SQL NULL comes back as a null array element, which prints as null.
		assertEquals("[one, null]", Arrays.toString(rows.get(0)));
		assertEquals("[it's, two]", Arrays.toString(rows.get(1)));
		assertEquals(Arrays.asList("it's", "two"), helper.getRow("apps", "name", "it's"));
		assertEquals(1, ((String[]) helper.getTable("apps", 1).get(0).get("values")).length);
		assertTrue(helper.deleteRow("apps", "name", "one"));
		assertEquals(1, helper.getRows("apps").size());
	}

	@Test
	public void specialRecoveryCommandsFollowTheDevice() {
		// The default device needs no special command, so the result is null.
		assertNull(Rebooter.getSpecialRebootRecoveryCommand());
		ShadowBuild.setDevice("vega");
		assertEquals("echo start > /proc/ota", Rebooter.getSpecialRebootRecoveryCommand());
		ShadowBuild.setDevice("other");
		ShadowBuild.setModel("p1");
		// The device no longer matches vega, and the model p1 selects the cache-file recovery
		// command.
		assertEquals("echo 1 > /cache/.startrecovery ; sync ; reboot", Rebooter.getSpecialRebootRecoveryCommand());
	}
}
