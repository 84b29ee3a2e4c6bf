package com.valdaza.apps.util.file;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents commonly used system paths
 *
 */
public class Paths {

    private static final String ENV_EXTERNAL_STORAGE = "EXTERNAL_STORAGE";
    private static final String ENV_MEDIA_STORAGE = "MEDIA_STORAGE";
    private static final String ENV_EMULATED_STORAGE_SOURCE = "EMULATED_STORAGE_SOURCE";
    private static final String ENV_SECONDARY_STORAGE = "SECONDARY_STORAGE";

    /** The location of the internal storage */
    public static final File INTERNAL_STORAGE = Environment.getExternalStorageDirectory();

    /** The location of the mounted internal storage */
    public static final File MEDIA_STORAGE = getDirectory(ENV_MEDIA_STORAGE, "/data/media");

    /** Location of the emulated storage contents for devices supporting Multi-User */
    public static final File EMULATED_STORAGE = getDirectory(ENV_EMULATED_STORAGE_SOURCE, "/mnt/shell/emulated");

    /** The primary location of the external storage */
    public static final File LEGACY_EXTERNAL_STORAGE = getDirectory(ENV_EXTERNAL_STORAGE, "/storage/sdcard0", "/storage/emulated/legacy");

    /** The system root */
    public static final File ANDROID_ROOT = getDirectory("ANDROID_ROOT", "/system");

    public static final File DATA_DIRECTORY = getDirectory("ANDROID_DATA", "/data");

    public static final String EXTERNAL_STORAGE_PATH = INTERNAL_STORAGE.getAbsolutePath();

    public static String DIRECTORY_MUSIC = "Music";

    public static String DIRECTORY_PODCASTS = "Podcasts";

    public static String DIRECTORY_RINGTONES = "Ringtones";

    public static String DIRECTORY_ALARMS = "Alarms";

    public static String DIRECTORY_NOTIFICATIONS = "Notifications";

    public static String DIRECTORY_PICTURES = "Pictures";

    public static String DIRECTORY_MOVIES = "Movies";

    public static String DIRECTORY_DOWNLOADS = "Download";

    public static String DIRECTORY_DCIM = "DCIM";

    public static String DIRECTORY_SCREENSHOTS = DIRECTORY_PICTURES + File.separator + "Screenshots";

    public static String DIRECTORY_DOCUMENTS = "Documents";

    public static File getInternalStorageSubDirectory(String filename) {
        return new File(INTERNAL_STORAGE, filename);
    }

    /**
     * Gets a list of the secondary storage locations (removable storage)
     *
     * @return array of File objects representing the secondary storage locations of the device,
     *         null if none exist
     */
    public static final File[] getSecondaryStorageDirectories() {
        final String value = System.getenv(ENV_SECONDARY_STORAGE);
        if (!TextUtils.isEmpty(value)) {
            List<File> fileList = new ArrayList<File>();

            // The variable holds several mount points separated by colons; only those that are
            // existing directories are kept.
            String[] paths = value.split(":");
            for (String path : paths) {
                File file = new File(path);
                if (file.isDirectory()) {
                    fileList.add(file);
                }
            }
            if (!fileList.isEmpty()) {
                return fileList.toArray(new File[0]);
            }
        }

        // Null rather than an empty array means no secondary storage was found.
        return null;
    }

    /**
     * Gets the primary secondary storage directories (includes multiple usb mount points)
     *
     * @return the first location found as the secondary storage card, null if none or one doesn't exist
     */
    public static final File getSecondaryStorageDirectory() {
        final File[] directories = getSecondaryStorageDirectories();
        // Only the first listed directory is returned, in the order the variable gives them.
        return directories != null ? directories[0] : null;
    }

    /**
     *
     * @return the primary shared/external storage directory
     */
    public static final String getEmulatedStorageDirectory() {
        String emulatedSource = System.getenv(ENV_EXTERNAL_STORAGE);
        // Falls back to the platform storage directory when the variable is unset or empty.
        if (TextUtils.isEmpty(emulatedSource)) {
            emulatedSource = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return emulatedSource;
    }

    public static final File getExternalCacheDir(Context context) {
        File cacheDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            cacheDir = context.getExternalCacheDir();
        } else {
            cacheDir = context.getCacheDir();
        }
        // With no external storage the app's own cache directory is used; it is created if
        // missing.
        if (cacheDir == null) cacheDir = context.getCacheDir();
        if (!cacheDir.isDirectory()) cacheDir.mkdirs();
        return cacheDir;
    }

    /**
     * The environment variable wins; the first existing default directory is used only when the
     * variable is unset or empty.
     */
    public static File getDirectory(String variableName, String... defaultPaths) {
        String path = System.getenv(variableName);
        File file;
        if (TextUtils.isEmpty(path) && defaultPaths != null) {
            for (String defPath : defaultPaths) {
                file = new File(defPath);
                if (file.exists() && file.isDirectory()) {
                    return file;
                }
            }
        }
        // With no variable and no existing default, this is null, or a File for the empty string
        // if the variable was set but empty.
        return path == null ? null : new File(path);
    }
}
