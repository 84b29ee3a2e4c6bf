package com.valdaza.apps.root.shell;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shell
 * <p>
 * The base shell object. Use {@link Shell#run(String...)} to run commands on a shell. This will
 * store the standard out, standard error, and exit code of the shell into a
 * {@link CommandResult} object.
 * <p>
 * The {@link Shell#sh} and {@link Shell#su} shell instances allow for easier
 * use by simply using {@link Shell}.sh.run(cmd) to run on a regular shell or
 * {@link Shell}.su.run(cmd) to run on a root shell as long as the device is
 * rooted.
 * <p>
 * It is advised to run commands using a background thread.
 * 
 */
public class Shell {

	/**
	 * Change to <code>true</code> when debugging.
	 * 
	 * @hide
	 */
	public static boolean				DEBUG			= false;

	/** Constants value for {@link Shell#getShell()} */
	public static final String			SH				= "sh";

	/** Constants value for {@link Shell#getShell()} */
	public static final String			SU				= "su";

	public static final String			BASH			= "bash";

	private static final String			TAG				= "Shell";

	protected static Boolean			canSu;

	/**
	 * Read once when the class loads. It is null when the variable is not set, and then su
	 * commands are sent unchanged.
	 */
	public static final String			LD_LIBRARY_PATH	= System.getenv("LD_LIBRARY_PATH");

	public static final Shell			sh				= new Shell(SH);

	public static final Shell			su				= new Shell(SU);

	public static final Shell			bash				= new Shell(BASH);

	protected String					shell;

	/**
	 * Creates an <code>Shell</code> object.
	 * 
	 * @param shell
	 *            - The type of shell to use. Either {@link Shell#SH} or {@link Shell#SU}.
	 */
	public Shell(String shell) {
		this.shell = shell;
	}

	/**
	 * Creates an <code>Shell</code> object with default values <b>su</b>.
	 */
	public Shell() {
		this(SU);
	}

	/**
	 * Gets the shell type of the object.
	 * 
	 * @return String - shell type
	 */
	public String getShell() {
		return this.shell;
	}

	/**
	 * Sets the shell type for the object. Can set to {@link Shell#SU},
	 * {@link Shell#BASH}, or {@link Shell#SH}.
	 * 
	 * @param shell
	 *            - Shell type
	 */
	public void setShell(String shell) {
		this.shell = shell;
	}

	/**
	 * Reads the {@link InputStreamReader} and returns a {@link String}.
	 * 
	 * @param stream
	 *            - The {@link InputStreamReader} to read from.
	 * @return String - The <code>String</code> from the buffer, or <code>null</code> if nothing was read.
	 */
	private String readStream(InputStreamReader stream) {
		BufferedReader buf = new BufferedReader(stream);
		StringBuffer str = null;
		try {
			String line = buf.readLine();
			if (line != null) {
				str = new StringBuffer(line);
				while ((line = buf.readLine()) != null) {
					str.append("\n").append(line);
				}
			}
		} catch (IOException e) {
			Log.i(TAG, "Error: " + e.getMessage());
		}

		// Lines are joined with "\n" and have no trailing newline. A stream that yields no lines
		// gives null, not "".
		return str != null ? str.toString() : null;
	}

	/**
	 * Runs a list of commands on this shell and returns a {@link CommandResult}
	 * object.
	 * 
	 * @param command
	 *            - variable length argument list of commands to run
	 * @return CommandResult
	 */
	public CommandResult run(String... command) {
		final CommandResult result = new CommandResult();
		Process process = null;
		DataOutputStream os = null;
		InputStreamReader osStdout = null;
		InputStreamReader osStderr = null;

		Runtime.getRuntime().gc();

		try {
			process = Runtime.getRuntime().exec(shell);
			os = new DataOutputStream(process.getOutputStream());
			osStdout = new InputStreamReader(process.getInputStream());
			osStderr = new InputStreamReader(process.getErrorStream());

			try {
				for (String subcommand : command) {

					// Each command is written on its own line to the same process, so a command
					// can see state such as a directory change left by an earlier one. Under su
					// the child environment may lack the caller's library path, so it is prefixed
					// to each command when one was set.
					if (shell.equals(SU) && LD_LIBRARY_PATH != null)
						subcommand = "LD_LIBRARY_PATH=" + LD_LIBRARY_PATH + " " + subcommand;

					os.writeBytes(subcommand + "\n");
					os.flush();
				}
				// Without this final exit the shell keeps reading standard input, so the reads
				// below never reach end of stream and waitFor never returns.
				os.writeBytes("exit\n");
				os.flush();

				// Standard error is read on a thread of its own while standard out is read here, so
				// a command that fills either pipe can't stall the other.
				final InputStreamReader errors = osStderr;
				Thread errorReader = new Thread() {
					public void run() {
						result.stderr = readStream(errors);
					}
				};
				errorReader.start();
				result.stdout = readStream(osStdout);
				errorReader.join();
				// If anything above throws, exitValue stays -1 and success() reports false.
				result.exitValue = process.waitFor();
			} catch (InterruptedException e) {
				Log.i(TAG, "Error running commands: " + e.getMessage(), e);
			} catch (Exception ex) {
				Log.i(TAG, "Error running commands: " + ex.getMessage(), ex);
			}

		} catch (IOException e) {
			Log.i(TAG, "Error: " + e.getMessage());
		} finally {
			try {
				if (os != null)
					os.close();
				if (osStdout != null)
					osStdout.close();
				if (osStderr != null)
					osStderr.close();
				// The streams are closed before the process is destroyed. Close errors are ignored
				// so the result is still returned.
				if (process != null)
					process.destroy();
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Returns the available access to the root shell.
	 * 
	 * @return <code>true</code> on successful root access or <code>false</code> on failure.
	 */
	public static boolean canSu() {
		return canSu(false);
	}

	/**
	 * Returns the available access to the root shell. The result of the check
	 * is cached to the internal state. <b>PLEASE USE SPARINGLY</b> to avoid
	 * unnessecary checks. Use {@link Shell#canSu()} instead for most uses.
	 * 
	 * @param forceCheck
	 *            - Force a check for root access.
	 * @return <code>true</code> on successful root access or <code>false</code> on failure.
	 */
	public static boolean canSu(boolean forceCheck) {
		// The first call, or a forced one, runs "id" through su. Later calls return the cached
		// answer without starting a process.
		if (canSu == null || forceCheck) {
			CommandResult r = su.run("id");
			StringBuilder out = new StringBuilder();
			if (r.stdout != null)
				out.append(r.stdout).append(" ; ");
			if (r.stderr != null)
				out.append(r.stderr);
			Log.d(TAG, "canSU() su[" + r.exitValue + "]: " + out);
			// Root is taken as available only when su exited with 0.
			canSu = r.success();
		}
		return canSu;
	}

	/**
	 * CommandResult
	 * <p>
	 * Object to hold {@link String} result of a command.
	 * 
	 */
	public static class CommandResult {

		public String	stdout;
		public String	stderr;
		/**
		 * -1 means no exit code was recorded, because the process failed to start or the run
		 * threw.
		 */
		public int		exitValue	= -1;

		public CommandResult() {
		}

		public CommandResult(int exitValue, String stdout, String stderr) {
			this.exitValue = exitValue;
			this.stdout = stdout;
			this.stderr = stderr;
		}

		public CommandResult(SimpleCommand command) {
			stdout = command.getOutput();
			exitValue = command.getExitCode();
		}

		public boolean success() {
			return exitValue == 0;
		}
	}

	/**
	 * Same as {@link Shell}.sh
	 */
	public static final class BourneShell extends Shell {

		public BourneShell() {
			super(SH);
		}

		public static CommandResult execute(String... command) {
			return new BourneShell().run(command);
		}
	}

	/**
	 * Same as {@link Shell}.su
	 */
	public static final class RootShell extends Shell {

		public RootShell() {
			super(SU);
		}

		public static CommandResult execute(String... command) {
			return new RootShell().run(command);
		}
	}
}
