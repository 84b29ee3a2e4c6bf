package com.valdaza.apps.root;

import android.text.TextUtils;

import com.valdaza.apps.root.exceptions.BrokenBusyboxException;
import com.valdaza.apps.root.file.FileInfo;
import com.valdaza.apps.root.file.LS;
import com.valdaza.apps.root.shell.Shell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Busybox {
    public List<String> applets;
    public String version;

    public String path;
    public FileInfo fileInfo;

    public boolean isExecutable;

    private static final String BUSYBOX_URL = "http://downloads.example/app_assets/busybox";

    /**
     * Requires exactly one listing entry for the path; a missing file or a directory listing that
     * yields several entries is treated as a broken busybox.
     */
    public Busybox(String path) throws BrokenBusyboxException {
        LS ls = new LS().path(path).listSingle(true);
        List<FileInfo> fileInfos = ls.list();

        if (fileInfos == null || fileInfos.size() != 1) {
            throw new BrokenBusyboxException("Error getting information about busybox");
        }

        // The plain run doubles as the source of the applet list and version, so its output is
        // kept in result for parsing below.
        Shell.CommandResult result = Root.execute(path);
        if (result.success() && result.stdout != null) {
            // Busybox is executable without root :o
        } else {
            // Busybox may not be executable
            Root.executeAsRoot("chmod 0755 \"" + path + "\"");
            result = Root.executeAsRoot(path);
            if (!result.success()) {
                throw new BrokenBusyboxException("Busybox is not executable");
            }
        }

        this.path = path;

        applets = parseAppletsFromResult(result);
        version = parseVersionFromResult(result);
        fileInfo = fileInfos.get(0);
        // Only the last run's exit code decides this; a success() result with a nonzero exit still
        // reaches here and leaves the flag false.
        isExecutable = result.exitValue == 0;
    }

    /**
     * Throws NullPointerException only if applets were never set, which the constructor rules out
     * on success.
     */
    public boolean hasApplet(String applet) {
        return applets.contains(applet);
    }

    /**
     * Checks whether the path passed in can be executed
     *
     * @param path path to the executable
     * @return true if the path can be executed
     */
    public static boolean isExecutable(String path) {
        return Shell.BourneShell.execute(path).success();
    }

    /**
     * Checks whether busybox can be executed without root.
     *
     * @return true if busybox can be executed
     */
    public static boolean isExecutable() {
        return Shell.BourneShell.execute("busybox").success();
    }

    /**
     * Gets the applets for a given busybox executable.
     *
     * @param busybox path to busybox executable
     * @return list of applets available using the executable
     */
    public static List<String> getApplets(String busybox) {
        List<String> applets = new ArrayList<String>();

        Shell shell = new Shell.BourneShell();

        // Prefers the one-applet-per-line output of --list; builds without that option fall back
        // to parsing the help text below.
        Shell.CommandResult result = shell.run(busybox + " --list");
        if (result.success() && result.stdout != null) {
            // Blank lines collapse because consecutive CR/LF runs form one separator, but a
            // leading newline would still add an empty first entry.
            applets.addAll(Arrays.asList(result.stdout.split("[\r\n]+")));
        } else {
            result = shell.run(busybox);
            applets.addAll(parseAppletsFromResult(result));
        }

        return applets;
    }

    /**
     * Returns an empty list, never null, when the run failed or printed nothing.
     */
    private static List<String> parseAppletsFromResult(Shell.CommandResult result) {
        List<String> applets = new ArrayList<String>();
        if (!result.success() || result.stdout == null) {
            return applets;
        }
        boolean isApplet = false;
        // Every token on every line after the first line ending in "functions:" is an applet;
        // lines before it are ignored.
        for (String line : result.stdout.split("[\r\n]+")) {
            if (isApplet) {
                for (String file : line.split("\\s+")) {
                    // Commas are stripped so "cat, chmod," yields "cat" and "chmod".
                    file = file.replace(",", "");
                    if (!file.trim().equals("")) {
                        applets.add(file);
                    }
                }
            } else if (line.trim().endsWith("functions:")) {
                isApplet = true;
                continue;
            }
        }
        return applets;
    }

    /**
     * Returns null if busybox cannot run or its first line has no second word.
     */
    public static String getVersion(String busybox) {
        Shell.CommandResult result = Shell.BourneShell.execute(busybox);
        String ver = null;
        if (result.success() && result.stdout != null) {
            try {
                ver = parseVersionFromResult(result);
            } catch (IndexOutOfBoundsException e) {
                // Unable to parse
            }
        }
        return ver;

    }

    private static String parseVersionFromResult(Shell.CommandResult result) {
        String version = null;
        try {
            // Takes the second word of the first line, e.g. "BusyBox v1.20.2 (...)" gives
            // "v1.20.2"; a null stdout or a one-word line leaves version null.
            String line = result.stdout.split("[\r\n]+")[0];
            version = line.split("\\s+")[1];
            if (version.contains(".git.")) {
                // Drops any ".git." suffix, e.g. "v1.21.0.git.abc" becomes "v1.21.0".
                version = version.substring(0, version.indexOf(".git."));
            }
        } catch (NullPointerException e) {
        } catch (IndexOutOfBoundsException e) {
        }
        return version;
    }

    /**
     * <p>
     * Install busybox and its applets into a given path.
     * </p>
     * <p>
     * Requires root access.
     * </p>
     *
     * @param busybox path to a busybox executable
     * @param path    path to install busybox applets
     * @return true if command was executed successfully
     */
    public static boolean symlinkBusybox(String busybox, String path) {
        Remounter.Mount mount = Remounter.getMountFromPath(path);
        String currentOptions = mount.getCurrentMount();
        // The mount is remounted read-write only if its current options are not exactly "rw"; the
        // original options are restored at the end.
        if (!TextUtils.equals(currentOptions, "rw")) {
            Remounter.remount(mount, "rw");
        }

        // The trailing slash makes --install treat path as the target directory for the links.
        String command = "\"" + busybox + "\" --install -s \"" + path + "/\"";

        boolean executed = Root.executeAsRoot(command).success();
        if (!executed) {
            // busybox --install -s was unsuccessful, attempt stop-gap method
            List<String> applets = getApplets(busybox);
            // Nothing to link means the fallback cannot help; the mount is put back first.
            if (applets.isEmpty()) {
                Remounter.remount(mount, currentOptions);
                return false;
            }
            // Tries toolbox's ln first, then busybox's; the loop stops at the first utility whose
            // whole batch of links succeeds.
            for (String util : new String[]{"toolbox", "busybox"}) {
                String utilityPath = RootUtils.findUtilityInPath(util);
                if (utilityPath != null) {
                    List<String> commands = new ArrayList<String>();
                    for (String applet : applets) {
                        commands.add(utilityPath + " ln -s \"" + busybox + "\" \"" + path + "/"
                                + applet + "\"");
                    }
                    if (Root.executeAsRoot(commands.toArray(new String[0])).success()) {
                        executed = true;
                        break;
                    }
                }
            }
        }

        Remounter.remount(mount, currentOptions);

        // False when the install and every fallback ln batch failed.
        return executed;
    }
}
