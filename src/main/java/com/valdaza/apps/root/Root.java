package com.valdaza.apps.root;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.valdaza.apps.root.exceptions.RootAccessDeniedException;
import com.valdaza.apps.root.file.FileInfo;
import com.valdaza.apps.root.file.LS;
import com.valdaza.apps.root.shell.OpenShell;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.root.shell.SimpleCommand;
import com.valdaza.apps.util.main.Log;
import com.valdaza.apps.util.main.Prefs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Static helpers around two lazily started, process-wide shells (root and plain sh) with a
 * per-call fallback.
 */
public class Root {

	public static final String TAG = "RootUtils";
	/**
	 * Once true, this stays true for the life of the process and is never checked again.
	 */
	private static boolean sIsRooted = false;
	public static int DEFAULT_TIMEOUT = 15000;

	public static final String SUPERSU_PNAME = "eu.chainfire.supersu";

	public static final String SUPERUSER_PNAME = "com.noshufou.android.su";

	public static final String SUPERDOUCHE_PNAME = "com.koushikdutta.superuser";

	public static final String[] PACKAGES_WITH_SU_ACCESS = new String[] {
			"com.valdaza.liberty.toolboxpro", "com.valdaza.liberty.toolbox",
			"com.valdaza.app.managerfree", "com.valdaza.app.manager",
			"com.valdaza.root.browser", "com.koushikdutta.rommanager",
			"com.keramidas.TitaniumBackup", };

	public static OpenShell sRootShell;
	public static OpenShell sBourneShell;

	public static final String PREF_HAS_BUSYBOX = "has_busybox";
	public static final String PREF_IS_ROOTED = "is_rooted";

	private Context mContext;

	public Root(Context context) {
		mContext = context;
	}

	public boolean isRooted() {
		return isRooted(mContext);
	}
	
	/**
	 * A stored true skips the su probe entirely. A false result is re-probed on every call until
	 * root is found, and each probe is written back to prefs.
	 */
	public static boolean isRooted(Context context) {
		Prefs prefs = new Prefs(context);

		if (!sIsRooted) {
			if (prefs.getBoolean(PREF_IS_ROOTED, false)) {
				sIsRooted = true;
			} else {
				sIsRooted = checkRootAccess();
				prefs.setBoolean(PREF_IS_ROOTED, sIsRooted);
			}
		}
		return sIsRooted;
	}

	/**
	 * Only a positive result is cached. A missing busybox is checked again on each call.
	 */
	public static boolean hasBusybox(Context context) {
		boolean ret = true;
		Prefs prefs = new Prefs(context);

		if (!prefs.getBoolean(PREF_HAS_BUSYBOX, false)) {
			if (checkBusybox(context)) {
				prefs.setBoolean(PREF_HAS_BUSYBOX, true);
			} else {
				ret = false;
			}
		}
		return ret;
	}

	public static final String getSdcardPath() {
		String ret = null;
		// Below API 17 the framework path is used. On newer versions the EXTERNAL_STORAGE variable
		// wins, then the first existing known mount, with "/sdcard" as the last resort.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			ret = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			ret = System.getenv("EXTERNAL_STORAGE");
			if (ret == null) {
				if (new File("/storage/sdcard0").exists()) {
					ret = "/storage/sdcard0";
				} else if (new File("/storage/emulated/legacy").exists()) {
					ret = "/storage/emulated/legacy";
				} else {
					ret = "/sdcard";
				}
			}
		}
		return ret;
	}

	/**
	 * The first installed package wins, in this order: SUPERUSER, SUPERSU, SUPERDOUCHE. Returns
	 * null if none is installed.
	 */
	public PackageInfo getSuperuserApplication(PackageManager pm) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(SUPERUSER_PNAME, 0);
		} catch (PackageManager.NameNotFoundException e1) {
			try {
				packageInfo = pm.getPackageInfo(SUPERSU_PNAME, 0);
			} catch (PackageManager.NameNotFoundException e2) {
				try {
					packageInfo = pm.getPackageInfo(SUPERDOUCHE_PNAME, 0);
				} catch (PackageManager.NameNotFoundException e3) {

				}
			}
		}
		return packageInfo;
	}

	public static void destroy() {
		closeRootShell();
		closeBourneShell();
	}

	/**
	 * Any failure of the persistent root shell, including a timeout, is swallowed and the command
	 * is rerun once in a one-off root shell. A command that timed out may therefore execute twice.
	 */
	public static Shell.CommandResult executeAsRoot(String... command) {
		try {
			final SimpleCommand command_obj = new SimpleCommand(command);

			getRootShell().add(command_obj).waitForFinish();

			return new Shell.CommandResult(command_obj);
		} catch (RootAccessDeniedException e) {
		} catch (IOException e) {
		} catch (TimeoutException e) {
		} catch (Exception e) {
		}
		return Shell.RootShell.execute(command);
	}

	public static Shell.CommandResult executeAsRoot(int timeout, String... command) {
		try {
			final SimpleCommand command_obj = new SimpleCommand(timeout, command);

			getRootShell().add(command_obj).waitForFinish();

			return new Shell.CommandResult(command_obj);
		} catch (RootAccessDeniedException e) {
		} catch (IOException e) {
		} catch (TimeoutException e) {
		} catch (Exception e) {
		}
		return Shell.RootShell.execute(command);
	}

	/**
	 * Same pattern as executeAsRoot, but using the non-root shell.
	 */
	public static Shell.CommandResult execute(String... command) {
		try {
			final SimpleCommand command_obj = new SimpleCommand(command);

			getBourneShell().add(command_obj).waitForFinish();

			return new Shell.CommandResult(command_obj);
		} catch (RootAccessDeniedException e) {
		} catch (IOException e) {
		} catch (TimeoutException e) {
		} catch (Exception e) {
		}
		return Shell.BourneShell.execute(command);
	}

	public static Shell.CommandResult execute(int timeout, String... command) {
		try {
			final SimpleCommand command_obj = new SimpleCommand(timeout, command);

			getBourneShell().add(command_obj).waitForFinish();

			return new Shell.CommandResult(command_obj);
		} catch (RootAccessDeniedException e) {
		} catch (IOException e) {
		} catch (TimeoutException e) {
		} catch (Exception e) {
		}
		return Shell.BourneShell.execute(command);
	}

	/**
	 * Run one or more commands using the root shell. This method blocks until all
	 * the commands have finished executing or a default timeout of 15 seconds
	 * has passed.
	 * 
	 * @param commands
	 *            The commands
	 * @return the {@link SimpleCommand} object for the executed commands
	 */
	public static SimpleCommand runRootCommands(String... commands) {
		return runRootCommands(DEFAULT_TIMEOUT, commands);
	}

	/**
	 * Run one or more commands using the root shell. This method blocks until all
	 * the commands have finished executing or the specified timeout has passed.
	 * 
	 * @param timeout
	 *            The maximum time to wait for shell completion
	 * @param commands
	 *            The commands
	 * @return the {@link SimpleCommand} object for the executed commands
	 */
	public static SimpleCommand runRootCommands(int timeout, String... commands) {
		// The command object is returned even after a failure, so callers must check its own
		// result state.
		final SimpleCommand command_obj = new SimpleCommand(timeout, commands);

		try {
			getRootShell().add(command_obj).waitForFinish();
		} catch (RootAccessDeniedException e) {
			Log.e(TAG, "Failed running privledged commands", e);
		} catch (IOException e) {
			Log.e(TAG, "Failed running privledged commands", e);
		} catch (TimeoutException e) {
			Log.e(TAG, "Failed running privledged commands", e);
		} catch (Exception e) {
			Log.e(TAG, "Failed running privledged commands", e);
		}

		return command_obj;
	}

	/**
	 * Lazy and synchronized, so concurrent first calls start one shell.
	 */
	public static synchronized OpenShell getRootShell() throws RootAccessDeniedException, IOException {

		if (sRootShell == null) {
			sRootShell = OpenShell.startRootShell();
		}

		return sRootShell;
	}

	public static void closeRootShell() {
		if (sRootShell != null) {
			try {
				sRootShell.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The shell is cleared even when close fails, so the next call starts a fresh shell.
			sRootShell = null;
		}
	}

	// Non-Root shell

	/**
	 * Run one or more commands using the sh shell. This method blocks until all
	 * the commands have finished executing or a default timeout of 15 seconds
	 * has passed.
	 * 
	 * @param commands
	 *            The commands
	 * @return the {@link SimpleCommand} object for the executed commands
	 */
	public static SimpleCommand runCommands(String... commands) {
		return runCommands(DEFAULT_TIMEOUT, commands);
	}

	/**
	 * Run one or more commands using the sh shell. This method blocks until all
	 * the commands have finished executing or the specified timeout has passed.
	 * 
	 * @param timeout
	 *            The maximum time to wait for shell completion
	 * @param commands
	 *            The commands
	 * @return the {@link SimpleCommand} object for the executed commands
	 */
	public static SimpleCommand runCommands(int timeout, String... commands) {
		final SimpleCommand command_obj = new SimpleCommand(timeout, commands);

		try {
			getBourneShell().add(command_obj).waitForFinish();
		} catch (RootAccessDeniedException e) {
			Log.e(TAG, "Failed running commands", e);
		} catch (IOException e) {
			Log.e(TAG, "Failed running commands", e);
		} catch (TimeoutException e) {
			Log.e(TAG, "Failed running commands", e);
		} catch (Exception e) {
			Log.e(TAG, "Failed running commands", e);
		}

		return command_obj;
	}

	public static synchronized OpenShell getBourneShell() throws RootAccessDeniedException, IOException {

		if (sBourneShell == null) {
			sBourneShell = OpenShell.startShell();
		}

		return sBourneShell;
	}

	public static void closeBourneShell() {
		if (sBourneShell != null) {
			try {
				sBourneShell.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			sBourneShell = null;
		}
	}

	public static boolean checkBusybox(Context context) {
		return Shell.BourneShell.execute("busybox").success();
	}

	/**
	 * Prefers "--list", which prints one applet per line. Otherwise it parses the usage text that
	 * follows the line ending in "functions:", where applets are separated by commas and
	 * whitespace.
	 */
	public static List<String> getBusyboxApplets(String binaryPath) {
		final List<String> ret = new ArrayList<String>();
		final Shell shell = new Shell.BourneShell();
		Shell.CommandResult r = shell.run(binaryPath + " --list");
		if (r.success() && r.stdout != null) {
			ret.addAll(Arrays.asList(r.stdout.split("[\r\n]+")));
		} else {
			r = shell.run(binaryPath);
			if (r.success() && r.stdout != null) {
				boolean appletList = false;
				for (String line : r.stdout.split("[\r\n]+")) {
					if (appletList) {
						for (String applet : line.split("\\s+")) {
							applet = applet.replace(",", "");
							if (!applet.trim().equals("")) {
								ret.add(applet);
							}
						}
					} else if (line.trim().endsWith("functions:")) {
						appletList = true;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Finds the version of busybox by running it without arguments.
	 * 
	 * @return The second word of the 1st output line or null
	 */
	public static String getBusyboxVersion() {
		return getBusyboxVersion("busybox");
	}

	/**
	 * Takes the second word of the first output line, e.g. "BusyBox v1.20.2 ..." gives "v1.20.2".
	 * Returns null if the output is too short.
	 */
	public static String getBusyboxVersion(String busybox) {
		String version = null;
		final Shell.CommandResult r = Shell.BourneShell.execute(busybox);
		if (r.success() && r.stdout != null) {
			try {
				version = r.stdout.split("[\r\n]+")[0].split("\\s+")[1];
			} catch (IndexOutOfBoundsException e) {
			}
		}
		return version;
	}

	/**
	 * The persistent-shell probe is tried first, and the one-off su check only runs if it fails.
	 */
	public static boolean checkRootAccess() {
		return OpenShell.canSu() || Shell.canSu(true);
	}

	/**
	 * Find the version of root.
	 * 
	 * @return the output of "su -v"
	 */
	public static String getSuVersion() {
		final Shell.CommandResult r = Shell.BourneShell.execute("su -v");
		return r.stdout;
	}

	/**
	 * Checks if a file exists on the filesystem. Uses a workaround to check for
	 * paths only accessible by root.
	 * 
	 * @param file
	 *            The file to check
	 * @return <code>true</code> if the file exists, <code>false</code> if it
	 *         does no exist or there was an error.
	 */
	public static boolean fileExists(File file) {
		// File.exists() is false for paths the app cannot stat, so a root "ls" of the single entry
		// decides in that case.
		if (!file.exists()) {
			try {
				List<FileInfo> results = new LS().path(file.getAbsolutePath())
						.listSingle(true).list();
				if (results.size() == 1) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Temporarily remounts the destination's filesystem rw when needed and restores ro afterwards,
	 * whether or not the copy succeeded. The remount result is not checked.
	 */
	public static boolean copy(File srFile, File dtFile) {
		final Remounter.Mount mount = Remounter.getMountFromFile(dtFile);
		boolean remountReadOnly = false;
		if (mount != null) {
			if (!mount.getCurrentMount().equals("rw")) {
				Remounter.remount(mount, "rw");
				remountReadOnly = true;
			}
		}
		boolean ok;
		String busybox = RootUtils.findUtility("busybox");
		final String src = shellQuote(srFile.getPath());
		final String dst = shellQuote(dtFile.getPath());
		if (executeAsRoot(busybox + " cp -f " + src + " " + dst).success()) {
			ok = true;
		} else {
			// Fallback for when cp fails. The shell redirection writes through the root shell
			// itself.
			if (executeAsRoot(
					busybox + " cat " + src + " > " + dst).success()) {
				ok = true;
			} else {
				ok = false;
			}
		}
		if (remountReadOnly) {
			Remounter.remount(mount, "ro");
		}
		return ok;
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' so that the shell
	 * sees one literal word. For example, a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

}
