package com.valdaza.apps.root.shell;

import java.util.concurrent.TimeoutException;

/**
 * One or more command lines run together on an {@link OpenShell}. The standard output of all of
 * them is collected, and the exit code is that of the last one.
 */
public class SimpleCommand {

	final String[] commands;
	private final int timeout;
	private final StringBuilder output = new StringBuilder();
	private boolean hasOutput;
	/**
	 * Stays -1 until finish, so a command that timed out or never ran reports -1.
	 */
	private int exitCode = -1;
	private boolean finished;

	public SimpleCommand(String... commands) {
		this(0, commands);
	}

	/**
	 * @param timeout
	 *            milliseconds {@link #waitForFinish()} waits; 0 waits for as long as it takes
	 */
	public SimpleCommand(int timeout, String... commands) {
		this.timeout = timeout;
		this.commands = commands;
	}

	synchronized void addOutputLine(String line) {
		// Lines are joined by "\n" with none at the end: "a" then "b" gives "a\nb".
		if (hasOutput)
			output.append("\n");
		output.append(line);
		hasOutput = true;
	}

	synchronized void finish(int exitCode) {
		this.exitCode = exitCode;
		finished = true;
		notifyAll();
	}

	/**
	 * Blocks until the shell has run every line of this command.
	 * 
	 * @throws TimeoutException
	 *             when the timeout passes first
	 */
	public synchronized SimpleCommand waitForFinish() throws TimeoutException, InterruptedException {
		// With timeout 0 this end is never checked.
		long end = System.currentTimeMillis() + timeout;
		// Loops because wait can return before finish was called.
		while (!finished) {
			long left = end - System.currentTimeMillis();
			if (timeout > 0 && left <= 0)
				throw new TimeoutException("Command timed out after " + timeout + " ms");
			// wait(0) waits without a limit.
			wait(timeout > 0 ? left : 0);
		}
		return this;
	}

	/**
	 * @return the standard output lines joined by "\n", or null when there were none
	 */
	public synchronized String getOutput() {
		return hasOutput ? output.toString() : null;
	}

	public synchronized int getExitCode() {
		return exitCode;
	}
}
