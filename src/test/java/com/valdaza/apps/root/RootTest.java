package com.valdaza.apps.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.valdaza.apps.root.shell.InteractiveShell;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.root.shell.SimpleCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RootTest {

	@Test
	public void rootAndPlainCommandsRunThroughTheOpenShells() {
		Shell.CommandResult r = Root.executeAsRoot("id -u", "echo done");
		assertTrue(r.success());
		assertEquals("0\ndone", r.stdout);
		// output of one command does not leak into the next
		assertEquals("second", Root.execute("echo second").stdout);
		assertEquals(3, Root.execute("exit_code() { return 3; }; exit_code").exitValue);
		// stderr stays out of the output
		assertNull(Root.execute("ls /no/such/file").stdout);
	}

	@Test
	public void runCommandsTimesOut() {
		SimpleCommand slow = Root.runCommands(200, "sleep 2", "echo late");
		assertEquals(-1, slow.getExitCode());
		SimpleCommand quick = Root.runRootCommands("echo a", "echo b");
		assertEquals("a\nb", quick.getOutput());
		Root.destroy();
	}

	@Test
	public void rootChecksUseTheSuStandIn() {
		assertTrue(Root.isRooted(RuntimeEnvironment.getApplication()));
		assertTrue(Root.checkRootAccess());
		assertTrue(Root.getSuVersion().contains("stub"));
		assertTrue(Shell.canSu(true));
		assertEquals("hi", Shell.sh.run("echo hi").stdout);
	}

	@Test
	public void fileExistsAndCopy() throws Exception {
		File dir = Files.createTempDirectory("root").toFile();
		File src = new File(dir, "it's a file");
		Files.write(src.toPath(), "content".getBytes());
		File dst = new File(dir, "copy");
		assertTrue(Root.fileExists(src));
		assertFalse(Root.fileExists(new File(dir, "missing")));
		assertTrue(Root.copy(src, dst));
		assertEquals("content", new String(Files.readAllBytes(dst.toPath())));
	}

	@Test
	public void interactiveShellReportsToItsListener() {
		final List<String> events = new ArrayList<String>();
		Shell.CommandResult r = InteractiveShell.sh.run(new InteractiveShell.OnExecuteListener() {
			public void onExecute(String command) {
				events.add("exec " + command);
			}

			public void onFinished(Shell.CommandResult result, String... command) {
				events.add("finished " + result.exitValue);
			}

			public void onError(String errMsg) {
				events.add("error");
			}

			public void onReadStdoutLine(String line) {
				events.add("out " + line);
			}

			public void onReadStderrLine(String line) {
				events.add("err " + line);
			}
		}, "echo one", "echo two >&2");
		ShadowLooper.idleMainLooper();
		assertEquals("one", r.stdout);
		assertEquals("two", r.stderr);
		assertEquals("[exec echo one, exec echo two >&2, out one, err two, finished 0]", events.toString());
	}
}
