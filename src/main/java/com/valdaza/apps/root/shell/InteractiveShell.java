package com.valdaza.apps.root.shell;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A shell that is used to execute commands. Progress is reported through the methods of the
 * {@link InteractiveShell.OnExecuteListener}, which are posted to a {@link Handler}.
 */
public class InteractiveShell
{

	/**
	 * Defines a shell launcher to respond to asynchronous command execution events.
	 */
	public interface OnExecuteListener
	{

		/**
		 * This method is invoked when a command begins executing in the shell.
		 * 
		 * @param command
		 *            The command being executed.
		 */
		void onExecute(String command);

		/**
		 * This method is invoked after the result of the command is retrieved.
		 * 
		 * @param result
		 *            The result of the command that executed.
		 * @param command
		 *            The command that executed.
		 */
		void onFinished(Shell.CommandResult result, String... command);

		/**
		 * This method is invoked if there is an error running the commands.
		 * 
		 * @param errMsg
		 *            The error message.
		 */
		void onError(String errMsg);

		/**
		 * This method is invoked when a line is read from the standard output stream of the shell.
		 * 
		 * @param line
		 *            The line that was read.
		 */
		void onReadStdoutLine(String line);

		/**
		 * This method is invoked when a line is read from the error stream of the shell.
		 * 
		 * @param line
		 *            The error line that was read.
		 */
		void onReadStderrLine(String line);
	}

	/**
	 * Interactive root shell.
	 */
	public static final InteractiveShell su = new InteractiveShell("su");

	/**
	 * Interactive shell.
	 */
	public static final InteractiveShell sh = new InteractiveShell("sh");

	/**
	 * Bound to the main Looper, so every listener callback runs on the main thread, whichever
	 * thread loads this class or calls run().
	 */
	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static final String TAG = "InteractiveShell";

	private String shell;

	/**
	 * Create an interactive shell.
	 * 
	 * @param shell
	 *            The type of shell to create.
	 */
	public InteractiveShell(String shell)
	{
		super();
		this.shell = shell;
	}

	/**
	 * Each callback helper does nothing for a null listener; otherwise it posts, so callbacks
	 * arrive after the calling code has moved on.
	 */
	private void onExecute(final OnExecuteListener listener, final String command)
	{
		if (listener != null)
		{
			sHandler.post(new Runnable()
			{
				public void run()
				{
					listener.onExecute(command);
				}
			});
		}
	}

	private void onReadStdoutLine(final OnExecuteListener listener, final String line)
	{
		if (listener != null)
		{
			sHandler.post(new Runnable()
			{
				public void run()
				{
					listener.onReadStdoutLine(line);
				}
			});
		}
	}

	private void onReadStderrLine(final OnExecuteListener listener, final String line)
	{
		if (listener != null)
		{
			sHandler.post(new Runnable()
			{
				public void run()
				{
					listener.onReadStderrLine(line);
				}
			});
		}
	}

	private void onFinished(final OnExecuteListener listener, final Shell.CommandResult result,
		final String... command)
	{
		if (listener != null)
		{
			sHandler.post(new Runnable()
			{
				public void run()
				{
					listener.onFinished(result, command);
				}
			});
		}
	}

	private void onError(final OnExecuteListener listener, final String errMsg)
	{
		if (listener != null)
		{
			sHandler.post(new Runnable()
			{
				public void run()
				{
					listener.onError(errMsg);
				}
			});
		}
	}

	/**
	 * Returns null when the stream yields no lines at all. Otherwise lines are joined with "\n"
	 * and no trailing newline, so "a\nb\n" gives "a\nb". Each line goes to the listener before it
	 * is appended. On IOException the text read so far is returned.
	 */
	private String readStream(OnExecuteListener listener, boolean stdout, InputStreamReader stream)
	{
		String line;
		BufferedReader in = new BufferedReader(stream);
		StringBuffer result = null;
		try
		{
			line = in.readLine();
			if (line != null)
			{
				result = new StringBuffer(line);
				if (stdout) onReadStdoutLine(listener, line);
				else onReadStderrLine(listener, line);
				while ((line = in.readLine()) != null)
				{
					if (stdout) onReadStdoutLine(listener, line);
					else onReadStderrLine(listener, line);
					result.append("\n").append(line);
				}
			}
		} catch (IOException ex)
		{
			Log.i(TAG, "Error: " + ex.getMessage());
		}
		return result != null ? result.toString() : null;
	}

	/**
	 * Run one or more commands in the shell.
	 * 
	 * @param listener
	 *            An optional interface to get real time feedback of the run process.
	 * @param commands
	 *            The command or series of commands to run.
	 * @return The result returned when finished executing the command.
	 */
	public Shell.CommandResult run(final OnExecuteListener listener, String... commands)
	{
		final Shell.CommandResult result = new Shell.CommandResult();
		Process process = null;
		DataOutputStream writer = null;
		InputStreamReader stdout = null;
		InputStreamReader stderr = null;

		try
		{
			Runtime.getRuntime().gc();
			process = Runtime.getRuntime().exec(shell);

			writer = new DataOutputStream(process.getOutputStream());
			stdout = new InputStreamReader(process.getInputStream());
			stderr = new InputStreamReader(process.getErrorStream());

			try
			{
				for (String command : commands)
				{
					// The library path prefix is added only for the "su" shell, so the listener's
					// onExecute sees the prefixed command.
					if (shell.equals(Shell.SU) && Shell.LD_LIBRARY_PATH != null)
					{
						command = "LD_LIBRARY_PATH='" + Shell.LD_LIBRARY_PATH + "' " + command;
					}
					onExecute(listener, command);
					writer.writeBytes(command + "\n");
					writer.flush();
				}
				// Writing "exit" ends the shell, which closes its output streams so readStream
				// reaches end of stream and waitFor returns.
				writer.writeBytes("exit\n");
				writer.flush();
				// stderr is read on a thread of its own while stdout is read here, so neither
				// pipe can fill up and stall the shell.
				final InputStreamReader errors = stderr;
				Thread errorReader = new Thread()
				{
					public void run()
					{
						result.stderr = readStream(listener, false, errors);
					}
				};
				errorReader.start();
				result.stdout = readStream(listener, true, stdout);
				errorReader.join();
				result.exitValue = process.waitFor();
			} catch (InterruptedException ex)
			{
				Log.i(TAG, "Error running commands: " + ex.getMessage(), ex);
			} catch (Exception ex)
			{
				Log.i(TAG, "Error running commands: " + ex.getMessage(), ex);
				onError(listener, ex.getMessage());
			}
		} catch (IOException ex)
		{
			Log.i(TAG, "Error: " + ex.getMessage());
			onError(listener, ex.getMessage());

		} finally
		{
			try
			{
				if (writer != null) writer.close();
				if (stdout != null) stdout.close();
				if (stderr != null) stderr.close();
				if (process != null) process.destroy();
			} catch (Exception ex)
			{
			}
		}
		// Posted on every path, including after errors, with whatever the result holds. The
		// original commands are passed, without the library path prefix.
		onFinished(listener, result, commands);
		
		return result;
	}
}
