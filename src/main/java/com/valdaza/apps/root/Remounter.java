/*
 * Finds which kernel mount holds a path and whether it is read-only or read-write, then switches
 * it with a remount run as root. getMounts parses /proc/mounts directly, or reads it through a
 * shell if that yields nothing. getMountFromPath walks a canonical path upward until a mount point
 * matches. remount compares the first mount option with the requested mode and runs busybox mount
 * only when they differ.
 */
package com.valdaza.apps.root;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.util.file.Paths;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Remounter {

	public static final String PROC_MOUNTS = "/proc/mounts";
	public static final String READ_ONLY = "ro";
	public static final String READ_WRITE = "rw";

	private static final String TAG = "Remounter";
	
	public static class Mount {
		public String device;
		public String mountPoint;
		public String fileSystemType;
		public String mountOption;

		public Mount(String device, String mountPoint, String fileSystemType, String mountOption) {
			this.device = device;
			this.mountPoint = mountPoint;
			this.fileSystemType = fileSystemType;
			this.mountOption = mountOption;
		}

		/**
		 * The array needs at least four entries; callers pass only six-field mount lines, so the
		 * two trailing numeric fields are ignored.
		 */
		public Mount(String[] array) {
			device = array[0];
			mountPoint = array[1];
			fileSystemType = array[2];
			mountOption = array[3];
		}

		/**
		 * The first comma-separated option is the access mode, e.g. "rw,relatime" gives "rw"; a
		 * null option list gives "".
		 */
		public String getCurrentMount() {
			return mountOption != null ? mountOption.split(",")[0] : "";
		}
	}
	
	public static List<Mount> getMounts() {
		List<Mount> mountList = new ArrayList<Mount>();
		if (new File(PROC_MOUNTS).canRead()) {
			try {
				final BufferedReader br = new BufferedReader(new FileReader(PROC_MOUNTS));
				try {
					String line;
					while ((line = br.readLine()) != null) {
						final String[] fields = line.split("\\s+");
						// A mount table line has six whitespace-separated fields (device, mount
						// point, type, options and two numbers); any other line is skipped.
						if (6 == fields.length) {
							mountList.add(new Mount(fields));
						}
					}
				} finally {
					br.close();
				}
				// An empty result from the direct read also falls through to the shell fallback
				// below.
				if (!mountList.isEmpty()) {
					return mountList;
				}
			} catch (final IOException ex) {
				Log.e(TAG, "Failed reading " + PROC_MOUNTS, ex);
				// Cleared so lines read before the failure are not duplicated by the fallback
				// output.
				mountList.clear();
			}
		}
		
		Shell.CommandResult r = Root.execute("cat \"" + PROC_MOUNTS + "\"");
		if (r.success() && !TextUtils.isEmpty(r.stdout)) {
			for (String line : r.stdout.split("\n")) {
				final String[] fields = line.split("\\s+");
				if (6 == fields.length) {
					mountList.add(new Mount(fields));
				}
			}
		}
		
		return mountList;
	}

	/**
	 * Matches only a path that is itself a mount point, with no canonicalising or walking up; so
	 * isMountedRw and isMountedRo given a plain file path both return false.
	 */
	public static Mount getMount(String path) {
		String line;
		BufferedReader br;
		try {
			br = new BufferedReader(new FileReader(PROC_MOUNTS), 256);
			while ((line = br.readLine()) != null) {
				String[] values = line.split("\\s+");
				if (values.length == 6 && values[1].equals(path)) {
					br.close();
					return new Mount(values);
				}
			}
			br.close();
			return null;
		} catch (FileNotFoundException e) {
			Log.d(TAG, PROC_MOUNTS + " does not exist");
		} catch (IOException e) {
			Log.d(TAG, "Error reading " + PROC_MOUNTS);
		}
		return null;
	}

	public static Mount getMountFromFile(File file) {
		return getMountFromPath(file.getAbsolutePath());
	}

	public static Mount getMountFromPath(String path) {
		try {
			// Resolving symlinks and ".." lets the text compare against mount points; if this
			// fails the path is used as given.
			path = new File(path).getCanonicalPath();
		} catch (IOException e) {}
		List<Mount> mounts = getMounts();
		// Walk up the path until a mount point matches
		while (path != null && mounts != null) {
			for (Mount m : mounts) {
				if (m.mountPoint.equals(path)) {
					return m;
				}
			}
			// Example: "/system/app/x.apk" is checked as itself, then "/system/app", then
			// "/system", then "/", which matches the root mount if nothing deeper does.
			if (!path.equals("/")) {
				path = new File(path).getParent();
				// getParent returns null for a single relative component, so the walk still ends
				// at "/".
				if (path == null)
					path = "/";
			} else {
				return null;
			}
		}
		return null;
	}

	public static String getMountCommand(String path, String ro_rw) {
		Mount mount = getMountFromPath(path);
		return getMountCommand(mount, ro_rw);
	}

	public static String getMountCommand(Mount mount, String ro_rw) {
		// Produces e.g. "mount -o remount,rw /dev/block/x /system"; the mount must be non-null.
		return String.format("mount -o remount,%s %s %s", ro_rw, mount.device, mount.mountPoint);
	}

	public static String getCurrentMount(String path) {
		// Tries an exact mount point first, then falls back to the walk-up search.
		Mount mount = getMount(path);
		if (mount == null) {
			mount = getMountFromPath(path);
		}
		return mount != null ? mount.getCurrentMount() : "";
	}

	public static String getCurrentMount(Mount mount) {
		return mount != null ? mount.getCurrentMount() : "";
	}

	public static boolean isMountedRw(String path) {
		return isMountedRw(getMount(path));
	}

	public static boolean isMountedRo(String path) {
		return isMountedRo(getMount(path));
	}

	public static boolean isMountedRw(Mount mount) {
		return getCurrentMount(mount).equals(READ_WRITE);
	}

	public static boolean isMountedRo(Mount mount) {
		return getCurrentMount(mount).equals(READ_ONLY);
	}

	public static boolean remount(File file, String mountOption) {
		return remount(file.getAbsolutePath(), mountOption);
	}
	
	public static boolean remount(String path, String mountOption) {
		boolean ret = false;
		if (path != null && mountOption != null) {
			Mount mount = getMountFromPath(path);
			if (mount != null) {
				ret = remount(mount, mountOption);
			}
		}
		return ret;
	}
	
	public static boolean remount(Mount mount, String mountOption) {
		boolean ret = true;
		// Reports success without running anything when the mount is already in the requested
		// mode.
		if (getCurrentMount(mount).equals(mountOption)) {
			Log.i(TAG, mount.mountPoint + " is already mounted " + mountOption);
		} else {
			String command = getMountCommand(mount, mountOption);
			String busybox = RootUtils.findUtility("busybox");
			// The busybox path comes first, so the mount command runs through busybox in the root
			// shell; the result is that command's success.
			ret = Root.executeAsRoot(busybox + " " + command).success();
		}
		return ret;
	}
	
	public static boolean rw(String path) {
		return remount(path, READ_WRITE);
	}

	public static boolean ro(String path) {
		return remount(path, READ_ONLY);
	}

	public static boolean rw(File file) {
		return remount(file, READ_WRITE);
	}

	public static boolean ro(File file) {
		return remount(file, READ_ONLY);
	}

	public static boolean mountSystemRw() {
		return remount(Paths.ANDROID_ROOT, READ_WRITE);
	}

	public static boolean mountSystemRo() {
		return remount(Paths.ANDROID_ROOT, READ_ONLY);
	}

	public static boolean mountRootRw() {
		// Environment.getRootDirectory() is the Android system directory, so this remounts
		// whichever mount contains it.
		return remount(Environment.getRootDirectory(), READ_WRITE);
	}

	public static boolean mountRootRo() {
		return remount(Environment.getRootDirectory(), READ_ONLY);
	}

}
