/*
 * Locates helper binaries such as busybox and tests whether a file is executable. Lookups return
 * an absolute path when found and otherwise the bare utility name, so a command can still run if
 * the shell resolves that name. The Context variant checks this app's files directory before PATH;
 * the context-free variant checks PATH before the files directories of packages in
 * Root.PACKAGES_WITH_SU_ACCESS.
 */
package com.valdaza.apps.root;

import android.content.Context;
import android.os.Build;

import com.valdaza.apps.root.shell.Shell;

import java.io.File;

public class RootUtils {

	public static String getBusyboxUtil() {
		return findUtility("busybox");
	}
	
	public static String getBusyboxUtil(Context context) {
		return findUtility(context, "busybox");
	}

	public static String findUtility(Context context, final String utility) {
		String util = getUtilityInFilesDir(context, utility);
		if (util == null) {
			util = findUtilityInPath(utility);
			if (util == null)
				return utility;
		}
		return util;
	}

	public static String findUtility(final String utility) {
		String util = findUtilityInPath(utility);
		if (util == null) {
			util = getAssetFromPackageWithSuAccess(utility);
			if (util == null)
				return utility;
		}
		return util;
	}
	
	public static String getUtilityInFilesDir(Context c, String utility) {
        final File filesDir = c.getFilesDir();
        final File f = new File(filesDir, utility);
        return f.exists() ? f.getAbsolutePath() : null;
    }
	
	/**
	 * Scans PATH entries left to right and returns the first directory holding a file of that
	 * name; only existence is checked, not the execute bit.
	 */
	public static String findUtilityInPath(final String utility) {
        String[] paths = System.getenv("PATH").split(":");
        for (String path : paths) {
            File file = new File(path, utility);
            if (file.exists())
                return file.getAbsolutePath();
        }
        return null;
    }

	/**
	 * On API 9 and later File.canExecute answers directly. Older releases run ls -ld and parse the
	 * first field, a mode string such as -rwxr-x--x, checking only the execute bit for others; a
	 * failed command counts as not executable.
	 */
	public static boolean isExecutable(File file) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			return file.canExecute();

		String ls = findUtilityInPath("ls");
		String cmd = ls + " -ld '" + file.getPath().replace("'", "'\\''") + "'";

		Shell.CommandResult result = Root.execute(cmd);
		if (result.success() && result.stdout != null) {
			String ld = result.stdout.split("\\s+")[0];
			Permission.PermissionInfo pi = new Permission.PermissionInfo(ld);
			return pi.canExecute(Permission.OTHER);
		}
		return false;
	}

	/**
	 * Returns the first existing copy under /data/data/<package>/files/ in package order; below
	 * API 9 existence is enough because File.canExecute is unavailable there.
	 */
	public static final String getAssetFromPackageWithSuAccess(
			final String filename) {
		for (String packagename : Root.PACKAGES_WITH_SU_ACCESS) {
			File file = new File("/data/data/" + packagename + "/files/"
					+ filename);
			if (file.exists()) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
					return file.getAbsolutePath();
				// Android 2.3
				if (file.canExecute())
					return file.getAbsolutePath();
			}
		}
		return null;
	}
}
