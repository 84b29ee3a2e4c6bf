package com.valdaza.apps.root.shell;

import com.valdaza.apps.root.exceptions.RootAccessDeniedException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.concurrent.TimeoutException;

/**
 * A shell process that stays open and runs the {@link SimpleCommand}s it is given one after
 * another. After each command it echoes a marker line with the exit code, which tells where that
 * command's output ends.
 */
public class OpenShell {

	/**
	 * Must never appear in a command's own output: any line containing it ends that command.
	 */
	private static final String MARKER = "--OpenShell-end--";
	private static final int ID_TIMEOUT = 15000;

	private final Process process;
	private final DataOutputStream stdin;
	/**
	 * Commands written but not yet finished, oldest first; the reader always fills the head.
	 */
	private final LinkedList<SimpleCommand> running = new LinkedList<SimpleCommand>();

	private OpenShell(String shell) throws IOException {
		process = Runtime.getRuntime().exec(shell);
		stdin = new DataOutputStream(process.getOutputStream());
		new Thread(new Runnable() {
			public void run() {
				readOutput();
			}
		}, "OpenShell-stdout").start();
		// Standard error is read and dropped so the shell never blocks on a full pipe; none of it
		// reaches a command's output.
		new Thread(new Runnable() {
			public void run() {
				drain(new BufferedReader(new InputStreamReader(process.getErrorStream())));
			}
		}, "OpenShell-stderr").start();
	}

	/**
	 * Starts a root shell and checks that it really runs as root.
	 * 
	 * @throws RootAccessDeniedException
	 *             when su is refused or does not give uid 0
	 */
	public static OpenShell startRootShell() throws IOException, RootAccessDeniedException {
		OpenShell shell = new OpenShell(Shell.SU);
		SimpleCommand id = new SimpleCommand(ID_TIMEOUT, "id -u");
		try {
			// A timeout or interrupt leaves the exit code at -1, so the check below refuses.
			shell.add(id).waitForFinish();
		} catch (TimeoutException e) {
		} catch (InterruptedException e) {
		}
		// Root only when "id -u" exited with 0 and printed exactly 0.
		if (id.getExitCode() != 0 || id.getOutput() == null || !id.getOutput().trim().equals("0")) {
			shell.close();
			throw new RootAccessDeniedException("Root access denied");
		}
		return shell;
	}

	public static OpenShell startShell() throws IOException {
		return new OpenShell(Shell.SH);
	}

	/**
	 * @return true when a root shell can be started
	 */
	public static boolean canSu() {
		try {
			// The shell is only a probe and is closed at once.
			startRootShell().close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public SimpleCommand add(SimpleCommand command) throws IOException {
		synchronized (running) {
			// Queued before its script is written, so the reader finds it when its first line
			// arrives.
			running.add(command);
		}
		StringBuilder script = new StringBuilder();
		for (String line : command.commands)
			script.append(line).append("\n");
		// $? is the exit code of the last line before it, e.g. "--OpenShell-end-- 1".
		script.append("echo \"" + MARKER + " $?\"\n");
		// Holding stdin keeps one script's lines together against other writers and close.
		synchronized (stdin) {
			stdin.writeBytes(script.toString());
			stdin.flush();
		}
		return command;
	}

	public void close() throws IOException {
		try {
			synchronized (stdin) {
				stdin.writeBytes("exit\n");
				stdin.flush();
				stdin.close();
			}
		} catch (IOException e) {
			// the shell has already gone
		}
		// Ends the process even if it did not act on exit.
		process.destroy();
	}

	private void readOutput() {
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				SimpleCommand command;
				synchronized (running) {
					command = running.peek();
				}
				// Output that arrives while no command waits is dropped.
				if (command == null)
					continue;
				int marker = line.indexOf(MARKER);
				if (marker < 0) {
					command.addOutputLine(line);
					continue;
				}
				// Output printed without a final newline shares the marker's line; the text before
				// the marker is kept.
				if (marker > 0)
					command.addOutputLine(line.substring(0, marker));
				synchronized (running) {
					running.poll();
				}
				// An exit code that does not parse ends the reader the same way end of stream
				// does.
				command.finish(Integer.parseInt(line.substring(marker + MARKER.length()).trim()));
			}
		} catch (IOException e) {
		} catch (NumberFormatException e) {
		}
		// The shell has ended: whatever still waits will not run.
		synchronized (running) {
			for (SimpleCommand command : running)
				command.finish(-1);
			running.clear();
		}
	}

	private static void drain(BufferedReader reader) {
		try {
			while (reader.readLine() != null) {
			}
		} catch (IOException e) {
		}
	}
}
