/*
 * Runs the root helpers against real shell processes under Robolectric and checks their results:
 * output, exit values, timeouts, su detection, file checks and the callback order of
 * InteractiveShell. Results come back either as Shell.CommandResult with stdout, stderr and
 * exitValue, or as a SimpleCommand with an exit code and output. The last two tests call the
 * shells from plain background threads: one checks that listener calls reach the main looper, the
 * other that heavy stderr output is drained while stdout is read.
 */
package com.valdaza.apps.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.valdaza.Ui;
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RootTest {

	@Test
	public void rootAndPlainCommandsRunThroughTheOpenShells() {
		// Both commands run in one call and their output lines are joined with a newline; id -u
		// printing 0 shows the shell runs as uid 0.
		Shell.CommandResult r = Root.executeAsRoot("id -u", "echo done");
		assertTrue(r.success());
		assertEquals("0\ndone", r.stdout);
		// output of one command does not leak into the next
		assertEquals("second", Root.execute("echo second").stdout);
		// The function returns 3 as the last command's status, so the exit value must be that
		// status and not just zero or one.
		assertEquals(3, Root.execute("exit_code() { return 3; }; exit_code").exitValue);
		// stderr stays out of the output
		assertNull(Root.execute("ls /no/such/file").stdout);
	}

	@Test
	public void runCommandsTimesOut() {
		// A 200 ms limit against sleep 2 must end the command, and the timed-out command reports
		// exit code -1.
		SimpleCommand slow = Root.runCommands(200, "sleep 2", "echo late");
		assertEquals(-1, slow.getExitCode());
		// runRootCommands takes no timeout; its output joins the two lines with a newline and has
		// no trailing newline.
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
		// The apostrophe in the file name makes fileExists and copy handle a quote character
		// inside a path.
		File src = new File(dir, "it's a file");
		Files.write(src.toPath(), "content".getBytes());
		File dst = new File(dir, "copy");
		assertTrue(Root.fileExists(src));
		assertFalse(Root.fileExists(new File(dir, "missing")));
		assertTrue(Root.copy(src, dst));
		assertEquals("content", new String(Files.readAllBytes(dst.toPath())));
	}

	@Test
	public void interactiveShellReportsToItsListenerOnTheMainThread() throws Exception {
		final List<String> events = new ArrayList<String>();
		final InteractiveShell.OnExecuteListener listener = new InteractiveShell.OnExecuteListener() {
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
		};
		// run from a thread with no Looper, as the advised background use does
		final List<Shell.CommandResult> results = new ArrayList<Shell.CommandResult>();
		// The worker thread has no Looper of its own; join waits until its run call has added a
		// result.
		Thread worker = new Thread(() -> results.add(InteractiveShell.sh.run(listener, "echo one", "echo two >&2")));
		worker.start();
		worker.join();
		// Listener calls are expected on the main thread, so the queued main looper work is run
		// before events is read.
		ShadowLooper.idleMainLooper();
		assertEquals("one", results.get(0).stdout);
		assertEquals("two", results.get(0).stderr);
		// the two streams are read side by side, so their lines may come in either order
		assertEquals("[exec echo one, exec echo two >&2]", events.subList(0, 2).toString());
		assertTrue(events.subList(2, 4).containsAll(Arrays.asList("out one", "err two")));
		// finished comes last, carrying exit value 0 from the final echo.
		assertEquals("finished 0", events.get(4));
	}

	@Test
	public void muchErrorOutputDoesNotStallTheShells() throws Exception {
		// 200000 zero bytes, each turned into an e by tr, go to stderr before done is printed; a
		// shell reading only stdout would let the stderr pipe fill and never reach the echo.
		final String noisy = "head -c 200000 /dev/zero | tr '\\0' e >&2; echo done";
		// A CopyOnWriteArrayList, because the worker adds results while the test thread checks the
		// size.
		final List<Shell.CommandResult> results = new CopyOnWriteArrayList<Shell.CommandResult>();
		Thread worker = new Thread(() -> {
			results.add(Shell.sh.run(noisy));
			results.add(InteractiveShell.sh.run(null, noisy));
		});
		// Daemon, so a worker stuck in a stalled shell cannot keep the JVM from exiting.
		worker.setDaemon(true);
		worker.start();
		Ui.waitFor(() -> results.size() == 2);
		for (Shell.CommandResult r : results) {
			assertEquals("done", r.stdout);
			// Every stderr byte must be kept: 200000 characters in both results.
			assertEquals(200000, r.stderr.length());
		}
	}
}
