/*
 * Runs file, process and property operations as shell commands, mostly as root through
 * Root.executeAsRoot, and reports each outcome as a boolean or as the command's standard output.
 * Caller-supplied paths, names and modes go through shellQuote before they are pasted into a
 * command line. Most operations find a busybox binary through RootUtils and try equivalent
 * commands in order (busybox, toolbox, plain shell tools), stopping at the first success. No
 * mutable state is kept between calls.
 */
package com.valdaza.apps.root;

import android.content.Context;
import android.text.TextUtils;

import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.util.main.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class RootCommands {

	private static final String TAG = RootCommands.class.getName();

	/**
	 * Wraps s in single quotes and turns each embedded quote into '\'' (close, escaped quote,
	 * reopen), so the shell reads the text as one literal word; a'b becomes 'a'\''b'. A null s
	 * becomes the word null through String.valueOf.
	 */
	private static String shellQuote(String s) {
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}

	/**
	 * With exactly two arguments they are joined as user:group; otherwise only the first is used
	 * as the owner, so calling with none throws ArrayIndexOutOfBoundsException.
	 */
	public static boolean chown(String file, String... user_group) {
		if (user_group.length == 2) {
			return Root.executeAsRoot("chown "
					+ shellQuote(user_group[0] + ":" + user_group[1]) + " " + shellQuote(file))
					.success();
		} else {
			return Root.executeAsRoot("chown "
					+ shellQuote(user_group[0]) + " " + shellQuote(file)).success();
		}
	}

	public static boolean chgrp(String file, String group) {
		return Root.executeAsRoot(
				"chgrp " + shellQuote(group) + " " + shellQuote(file))
				.success();
	}

	public static boolean chmod(String file, String permissions) {
		return Root.executeAsRoot(
				"chmod " + shellQuote(permissions) + " " + shellQuote(file))
				.success();
	}

	public static boolean chmod(File file, String permissions) {
		return Root.executeAsRoot(
				"chmod " + shellQuote(permissions) + " " + shellQuote(file.getAbsolutePath()))
				.success();
	}

	/**
	 * When the destination exists, busybox cmp runs only if the lengths match, and identical files
	 * count as copied with no copy run. A differing destination is removed first, and if that
	 * fails the copy is abandoned.
	 */
	public static boolean cp(File srFile, File dtFile) {
		if (dtFile.exists()) {
			if (srFile.length() == dtFile.length() && Root.executeAsRoot(RootUtils.findUtility("busybox")
					+ " cmp -s " + shellQuote(srFile.getPath()) + " " + shellQuote(dtFile.getPath())).success()) {
				Log.i(TAG, "Skipped copy. Files are the same.");
				return true;
			} else if (!rm(dtFile)) {
				Log.e(TAG, "Failed removing " + dtFile);
				return false;
			}
		}
		String busybox = RootUtils.findUtility("busybox");
		String[] cmds;
		String src = shellQuote(srFile.getPath());
		String dst = shellQuote(dtFile.getPath());
		// Directories need a recursive copy, so only cp -R variants apply; single files get three
		// fallbacks: busybox cp -f, a cat redirect and dd.
		if (srFile.isDirectory()) {
			cmds = new String[] { busybox + " cp -R " + src + " " + dst, 
					"toolbox cp -R " + src + " " + dst };
		} else {
			cmds = new String[] { busybox + " cp -f " + src + " " + dst,
					"cat " + src + " > " + dst,
					"dd if=" + src + " of=" + dst };
		}
		boolean success = false;
		// Commands run in order and the loop stops at the first success; false means every
		// fallback failed.
		for (String cmd : cmds) {
			if (Root.executeAsRoot(cmd).success()) {
				success = true;
				break;
			}
		}
		return success;
	}

	public static boolean cp(String srFile, String dtFile) {
		return cp(new File(srFile), new File(dtFile));
	}

	public static boolean rm(String file) {
		return rm(new File(file));
	}

	/**
	 * A plain file is first deleted with File.delete in this process, which needs no root; only if
	 * that fails, or for a directory, is busybox rm run as root.
	 */
	public static boolean rm(File file) {
		String busybox = RootUtils.findUtility("busybox");
		String cmd;
		if (file.isDirectory()) {
			cmd = busybox + " rm -rf " + shellQuote(file.getPath());
		} else {
			if (file.delete()) {
			    return true;
			}
			cmd = busybox + " rm -f " + shellQuote(file.getPath());
		}
		return Root.executeAsRoot(cmd).success();
	}

	/**
	 * Returns busybox pidof's raw stdout unparsed, which can hold several space-separated ids.
	 */
	public static String pidof(String processName) {
		return Root.executeAsRoot(
				RootUtils.findUtility("busybox") + " pidof " + shellQuote(processName)).stdout;
	}

	public static boolean kill(String processName) {
		String busybox = RootUtils.findUtility("busybox");
		// killall by name is tried first; on failure the ids from pidof are appended unquoted, so
		// several ids become separate kill -9 arguments. A null pidof result returns false.
		if (!Root.executeAsRoot("killall " + shellQuote(processName)).success()) {
			String pid = pidof(processName);
			return (pid != null)
					&& Root.executeAsRoot(
							busybox + " kill -9 " + pid).success();
		}
		return true;
	}

	/**
	 * Reads the property through the hidden android.os.SystemProperties.get(String) by reflection,
	 * ignoring any failure; an empty or missing value falls back to running getprop in a shell
	 * without root. defaultVal is returned when both yield nothing.
	 */
	public static String getprop(String property, String defaultVal) {
		String value = null;
		try {
		    Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", String.class);
            value = (String) get.invoke(null, property);
        } catch (Exception e) {
        }
		if (TextUtils.isEmpty(value)) {
			// Root.execute can return null here, hence the check before reading stdout.
			Shell.CommandResult result = Root.execute("getprop " + shellQuote(property));
			if (result != null)
				value = result.stdout;
		}
		if (!TextUtils.isEmpty(value))
			return value;
		else
			return defaultVal;
	}

	public static final boolean tar(File output, String... srFiles) {
	    return tar(RootUtils.getBusyboxUtil(), output, srFiles);
	}
	
    public static final boolean tar(Context c, File output, String... srFiles) {
        return tar(RootUtils.getBusyboxUtil(c), output, srFiles);
    }
    
    /**
     * Builds busybox tar -czf, writing a gzip-compressed archive to output with each source quoted
     * as its own argument. The other overloads differ only in how the busybox path is found or how
     * sources are given.
     */
    public static final boolean tar(String busy_box, File output, String... srFiles) {
        StringBuilder sb = new StringBuilder();
        sb.append(busy_box + " tar -czf " + shellQuote(output.getAbsolutePath()));
        for (String srFile : srFiles) {
            sb.append(" " + shellQuote(srFile));
        }
        return Root.executeAsRoot(sb.toString()).success();
    }
	
    public static final boolean tar(String busy_box, File output, List<File> srFiles) {
        StringBuilder sb = new StringBuilder();
        sb.append(busy_box + " tar -czf " + shellQuote(output.getAbsolutePath()));
        // Sources use getPath, so relative File objects are resolved against the root shell's
        // working directory.
        for (File f : srFiles) {
            sb.append(" " + shellQuote(f.getPath()));
        }
        return Root.executeAsRoot(sb.toString()).success();
    }
    
    /**
     * Lists regular files under path, optionally restricted to names matching any of the given
     * shell patterns; with names null or empty every regular file is listed. A failed command
     * yields an empty list.
     */
    public static List<File> find(String busyBox,
            boolean ignoreCase, boolean checkExists, String path, String... names) {
        List<File> files = new ArrayList<File>();
        String iname = ignoreCase ? "-iname" : "-name";
        
        String find_Cmd = busyBox + " find " + shellQuote(path) + " -type f";
        if (names != null && names.length != 0) {
            // The parentheses are backslash-escaped for the shell and the patterns joined with -o,
            // e.g. names *.db and *.xml give \( -name '*.db' -o -name '*.xml' \).
            find_Cmd += " \\( " + iname + " " + shellQuote(names[0]);
            for (int i=1; i<names.length; i++)
                find_Cmd += " -o " + iname + " " + shellQuote(names[i]);
            find_Cmd += " \\)";
        }
        
        Shell.CommandResult result = Root.executeAsRoot(find_Cmd);
        if (result.success()) {
            String out = result.stdout;
            if (out != null) {
                // Splitting on runs of CR and LF drops blank lines between entries.
                String[] split = out.split("[\r\n]+");
                for (String filepath : split) {
                    File file = new File(filepath);
                    // checkExists re-checks each listed path with Root.fileExists, one extra check
                    // per file.
                    if (checkExists) {
                        if (Root.fileExists(file))
                            files.add(file);
                    } else files.add(file);
                }
            }
        }
        return files;
    }
    
    public static List<File> find(String busyBox,
            boolean checkExists, String path, String... names) {
        return find(busyBox, false, checkExists, path, names);
    }
    
    public static List<File> find(Context c,
            String path, String... names) {
        return find(RootUtils.getBusyboxUtil(c), false, false, path, names);
    }
    
    public static List<File> find(String path, String... names) {
        return find(RootUtils.getBusyboxUtil(), false, false, path, names);
    }
	
	public static boolean mv(File src, File dst) {
	    return mv(src.getAbsolutePath(), dst.getAbsolutePath());
	}
	
	public static boolean mv(String src, String dst) {
	    String busybox = RootUtils.findUtility("busybox");
	    String qSrc = shellQuote(src);
	    String qDst = shellQuote(dst);
	    // Tried in order until one succeeds: busybox mv, the same with -f to overwrite without
	    // prompting, then toolbox mv.
	    String[] cmds = new String[] { 
	            busybox + " mv " + qSrc + " " + qDst,
	            busybox + " mv -f " + qSrc + " " + qDst,
	            "toolbox mv " + qSrc + " " + qDst
        };
	    
	    for (String cmd : cmds) {
	        if (Root.executeAsRoot(cmd).success())
	            return true;
	    }
	    
	    return false;
	}
	
	public static boolean mkdir(File path) {
	    return mkdir(path.getAbsolutePath());
	}
	
	public static boolean mkdir(String path) {
	    String mkdir = "mkdir -p " + shellQuote(path);
        // -p creates missing parents and succeeds if the directory already exists; the || chain
        // short-circuits, so the busybox and toolbox variants run only after the plain command
        // fails.
        return Root.executeAsRoot(mkdir).success() ||
                Root.executeAsRoot(RootUtils.getBusyboxUtil() + " " + mkdir).success() ||
                Root.executeAsRoot("toolbox " + mkdir).success();
	}
	
	public static boolean symlink(File link, File path2link) {
	    return symlink(link.getAbsolutePath(), path2link.getAbsolutePath());
	}
	
	/**
	 * Follows ln -s argument order: link is the target the new symlink points to and path2link is
	 * where the symlink is created.
	 */
	public static boolean symlink(String link, String path2link) {
	    String ln_s = "ln -s " + shellQuote(link) + " " + shellQuote(path2link);
	    File dir_link = new File(path2link).getParentFile();
	    // The parent of the new symlink is created first; its result is ignored, and the
	    // writability test below sees whether it now exists.
	    if (dir_link != null && !dir_link.exists()) {
	        mkdir(dir_link);
	    }
	    Shell shell;
	    // An unprivileged shell suffices when the target is readable and the parent directory
	    // writable; otherwise a root shell is used. The same shell then tries plain ln, busybox ln
	    // and toolbox ln.
	    if (new File(link).canRead() && dir_link != null && dir_link.canWrite()) {
	        shell = new Shell.BourneShell();
	    } else {
	        shell = new Shell.RootShell();
	    }
        if (shell.run(ln_s).success()) {
            return true;
        }
        
        if (shell.run(RootUtils.getBusyboxUtil() + " " + ln_s).success()) {
            return true;
        }
        
        return shell.run("toolbox " + ln_s).success();
	}
	
	
	public static String cat(File file) {
	    return cat(file.getAbsolutePath());
	}
	
	public static String cat(String file) {
	    // Readable files are read without root through Root.execute; others need executeAsRoot.
	    // The raw stdout is returned.
	    return new File(file).canRead() ?
	            Root.execute("cat " + shellQuote(file)).stdout :
	            Root.executeAsRoot("cat " + shellQuote(file)).stdout;
	}
	
	public static String head(File file, int num_lines) {
	    return head(file.getAbsolutePath(), num_lines);
	}
	
	/**
	 * Uses an unprivileged shell when the file is readable, else a root shell, and returns busybox
	 * head output for the first num_lines lines.
	 */
	public static String head(String file, int num_lines) {
	    Shell shell;
	    if (new File(file).canRead()) {
	        shell = new Shell.BourneShell();
	    } else {
	        shell = new Shell.RootShell();
	    }
	    String cmd = RootUtils.getBusyboxUtil() + " head -n " + num_lines + " " + shellQuote(file);
	    Shell.CommandResult result = shell.run(cmd);
	    return result.stdout;
	}
}
