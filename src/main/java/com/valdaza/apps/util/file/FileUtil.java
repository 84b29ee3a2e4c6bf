package com.valdaza.apps.util.file;

import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.root.shell.OpenShell;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.root.shell.SimpleCommand;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

public class FileUtil {

	/** Tag for identifying copy files */
	public static final String COPY_TAG = "Copy";

	public static final String DEFAULT_DATE_FORMAT = "MMMMMMM dd, yyyy KK:mm:ss a";
	public static final String[] DATE_FORMATS = {
		"MM-dd-yyyy", 
		"dd-MM-yyyy", 
		"yyyy-dd-MM", 
		"yyyy-MM-dd", 
		"dd MMMMMMM, yyyy", 
		"dd MMM, yyyy", 
		"MMMMMMM dd, yyyy", 
		"MMM dd, yyyy",
		"E dd MMM, yyyy",
		"E MMM dd, yyyy"
	};

	public static final String[] TIME_FORMATS = {
		"KK:mm:ss a",
		"HH:mm:ss"
	};

	public static final String[] SHORT_MONTHS = {
		"Jan",
		"Feb",
		"Mar",
		"Apr",
		"May",
		"Jun",
		"Jul",
		"Aug",
		"Sep",
		"Oct",
		"Nov",
		"Dec"
	};

	private static final String TAG = FileUtil.class.getName();
	
	
	/**
	 * Returns the canonical form of the given path<br>
	 * Ex: /./mnt/sdcard/./Music/../ -> "/mnt/sdcard"
	 * 
	 * @param path		Path string to get canonical form
	 * @return			Canonical path or absolute path if IOError occurred
	 */
	public static String getCanonicalPath(String path) {
		return getCanonicalPath(new File(path));
	}

	/**
	 * Returns the canonical form of the given path<br>
	 * Ex: /./mnt/sdcard/./Music/../ -> "/mnt/sdcard"
	 * 
	 * @param path		File representation of the path to get the canonical form
	 * @return			Canonical path or absolute path if IOError occurred
	 */
	public static String getCanonicalPath(File path) {
		String out;
		try {
			out = path.getCanonicalPath();
		} catch (IOException e) {
			// When resolving links fails, the absolute path is used, which still holds any "." or
			// ".." segments.
			out = path.getAbsolutePath();
		}
		return out;
	}

	/**
	 * Makes sure the parent directory of the given path exists (creating it if needed)
	 * and that the storage holding it is available
	 * 
	 * @param downloadPath	String representation of the download path
	 * @return				True if the path can be written to, False otherwise
	 */
	public static boolean isStorageWritable(String downloadPath) {

		// The parent directory is created when missing; failure to create it makes the path
		// unwritable.
		File file = new File(downloadPath);
		if (file.getParentFile() != null && !file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) return false;
		// Paths under the primary storage are writable only while that storage is mounted.
		if (isPathOnInternalStorage(file.getPath()) && !isSdAvailable()) return false;
		return true;
	}

	/**
	 * Checks wheter the chosen path is on the internal storage
	 * 
	 * @param path		String representation of the path to check
	 * @return			True if path is on the internal storage, False otherwise
	 */
	public static boolean isPathOnInternalStorage(String path) {

		String canonicalPath = getCanonicalPath(path);
		// This is a plain prefix test, so a sibling path starting with the same text also matches.
		if (canonicalPath.startsWith(Paths.INTERNAL_STORAGE.getAbsolutePath())) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the SD card is available
	 * 
	 * @return		True if the SD card is available, False otherwise
	 */
	public static boolean isSdAvailable() {

		if ( android.os.Environment.getExternalStorageState().equals( android.os.Environment.MEDIA_MOUNTED) ) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether a given file is a symbolic link
	 * 
	 * @param file		File to check
	 * @return			True if the given file is a symbolic link, false otherwise
	 * @throws IOException		If the file cannot be read due to an I/O Error
	 */
	public static boolean isSymbolikLink(File file) throws IOException {

		// A path counts as a link when its canonical form differs from its absolute form, so a
		// path with "." or ".." segments also reads as a link.
		return !file.getAbsolutePath().equals(file.getCanonicalPath());
	}

	/**
	 * Formats a file size in bytes to human readable format using SI prefixes
	 * 
	 * @param bytes		Size in bytes to format
	 * @return			A string representing the file size in human readable format (e.g. 10.0 MB)
	 */
	public static String formatFileSize(long bytes) {
		return formatFileSize(bytes, true);
	}

	/**
	 * Formats a file size in bytes to human readable format
	 * 
	 * @param bytes		Size in bytes to format
	 * @param si		True to use Système International (SI) prefix multiples (powers of 1000), 
	 * or False to use binary prefixes (powers of 1024)
	 * @return			A string representing the file size in human readable format (e.g. 10.0 MiB or 10.0 MB)
	 */
	public static String formatFileSize(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		// Sizes below one unit, including zero and negative values, are printed as raw bytes with
		// no prefix.
		if (bytes < unit) return bytes + " B";
		// The exponent picks the largest unit not above the size, e.g. 1,500,000 with SI gives exp
		// 2, so "1.5 MB".
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		// The prefix string is indexed by exp-1 because bytes below one unit already returned; a
		// long value never goes past 'E'.
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * Writes a new file with the given contents, existing file will be deleted
	 * 
	 * @param file			File to write
	 * @param fileContents	Contents that the file should contain
	 * @return				True if file was successfully written/overwritten, False otherwise
	 */
	public static boolean writeNewFile(File file, String fileContents) {

		if (file.exists()) {
			file.delete();
		}
		try {
			FileWriter fstream = new FileWriter(file);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(fileContents);
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns the extension of a file if it has one
	 * 
	 * @param filename		File to get the extension from
	 * @return				Empty string if the file does not have a file extension, or the
	 * extension if it does (e.g. txt, png) (No period either way)
	 */
	public static String getExtension(String filename) {

		String ext = "";
		// A name without a dot has no extension; only text after the last dot counts, so
		// "a.tar.gz" gives "gz".
		if (!filename.contains(".")) { return ext; }
		try {
			ext = filename.substring(filename.lastIndexOf(".") + 1);
		} catch (IndexOutOfBoundsException e) { /* should(tm) never happen */ }
		catch (NullPointerException e) {}
		return ext;
	}

	/**
	 * Returns the name of a file with the extension stripped
	 * 
	 * @param filename		File string to parse
	 * @return				The file's name with no extension if there is one
	 */
	public static String getNameWithNoExtension(String filename) {

		String out = filename;
		// Only the last extension is removed, so "a.tar.gz" gives "a.tar".
		if (!filename.contains(".")) { return out; }
		try {
			out = filename.substring(0, filename.lastIndexOf("."));
		} catch (IndexOutOfBoundsException e) { /* should(tm) never happen */ }
		catch (NullPointerException e) {}
		return out;
	}

	/**
	 * Removes the parent directory of a path to return the filename<p>
	 * <strong>Example: </strong> /mnt/sdcard/Music/song.mp3 -> song.mp3
	 * 
	 * @param path		Path of the file to get the name
	 * @return			The name of the file or the absolute path if an error occurred
	 */
	public static String getFilename(String path) {

		String filename = null;
		try {
			// With no separator, lastIndexOf gives -1 and the whole string is returned.
			filename = path.substring(path.lastIndexOf(File.separator) + 1);
		} catch (Exception e) {
			filename = new File(path).getAbsolutePath();
		}
		return filename;
	}

	/**
	 * Determines whether the given file is a zip archive or not
	 * 
	 * @param path		Path of the file to check
	 * @return			True if file is a zip archive, false otherwise
	 */
	public static boolean isValidZip(String path) {

		try {
			// Opening as a ZipFile is the check; any exception, including a missing file, means
			// not a zip.
			new ZipFile(path).close();
			return true;
		} catch (Exception e) {}
		return false;
	}

	/**
	 * Determines whether the given file is an APK file
	 * 
	 * @param pm		PackageManager of the context to use for parsing
	 * @param file		APK file to check
	 * @return			True if file is a valid APK file, false otherwise
	 */
	public static boolean isValidApkFile(PackageManager pm, File file) {
		return isValidApkFile(pm, file.getAbsolutePath());
	}

	/**
	 * Determines whether the given file is an APK file
	 * 
	 * @param pm		PackageManager of the context to use for parsing
	 * @param path		File path to APK file
	 * @return			True if file is a valid APK file, false otherwise
	 */
	public static boolean isValidApkFile(PackageManager pm, String path) {
		// The zip check runs first so the package parser is only called on readable zip files.
		return isValidZip(path) && pm.getPackageArchiveInfo(path, 0) != null;
	}

	/**
	 * Writes a new file with the given contents, existing file will be deleted
	 * 
	 * @param path			Full path of the file to write
	 * @param fileContents	Contents that the file should contain
	 * @return				True if file was successfully written/overwritten, False otherwise
	 */
	public static boolean writeNewFile(String path, String fileContents) {
		return writeNewFile(new File(path), fileContents);
	}

	/**
	 * Determines a copy of the given path, so to not overwrite existing files. <br>
	 * <br>
	 * <strong>Example</strong>: <p>
	 * <strong><em>Given</em></strong> path: /mnt/sdcard/settings.db<br>
	 * <strong><em>Output</em></strong>: /mnt/sdcard/settings - Copy.db<br>
	 * <br>
	 * If the given path already exists, then the algorithm will increment a number in the form <em>" (n)"</em>
	 * to locate a non-existing file. If /mnt/sdcard/settings - Copy.db already exists, then the 
	 * algorithm will attempt /mnt/sdcard/settings - Copy (2).db and so forth.<br>
	 * <br>
	 * For each versions, the default tag that is appended is <em>" - Copy"</em>. To specify a different 
	 * tag, then have another method called {@link FileUtil#getCopyFile(String, String)} and provide 
	 * the path and the desired tag.
	 * 
	 * 
	 * @param path		Absolute path to the file to make copy of
	 * @return			A {@link File} object of the copy of the given path
	 */
	public static File getCopyFile(String path) {
		return getCopyFile(new File(path), COPY_TAG);
	}

	/**
	 * Determines a copy of the given path, so to not overwrite existing files. <br>
	 * <br>
	 * <strong>Example</strong>: <p>
	 * <strong><em>Given</em></strong> path: /mnt/sdcard/settings.db<br>
	 * <strong><em>Tag</em></strong>: "copy"<br>
	 * <strong><em>Output</em></strong>: /mnt/sdcard/settings - copy.db<br>
	 * <br>
	 * If the given path already exists, then the algorithm will increment a number in the form <em>" (n)"</em>
	 * to locate a non-existing file. If /mnt/sdcard/settings - copy.db already exists, then the 
	 * algorithm will attempt /mnt/sdcard/settings - copy (2).db and so forth.
	 * 
	 * @param path		Absolute path to the file to make copy of
	 * @param tag		Appendix tag to change the name of given path (e.g. Copy/Backup/Changed/etc)
	 * @return			A {@link File} object of the copy of the given path
	 */
	public static File getCopyFile(String path, String tag) {
		return getCopyFile(new File(path), tag);
	}

	/**
	 * Determines a copy of the given path, so to not overwrite existing files. <br>
	 * <br>
	 * <strong>Example</strong>: <p>
	 * <strong><em>Given</em></strong> path: /mnt/sdcard/settings.db<br>
	 * <strong><em>Output</em></strong>: /mnt/sdcard/settings - Copy.db<br>
	 * <br>
	 * If the given path already exists, then the algorithm will increment a number in the form <em>" (n)"</em>
	 * to locate a non-existing file. If /mnt/sdcard/settings - Copy.db already exists, then the 
	 * algorithm will attempt /mnt/sdcard/settings - Copy (2).db and so forth.<br>
	 * <br>
	 * For each versions, the default tag that is appended is <em>" - Copy"</em>. To specify a different 
	 * tag, then have another method called {@link FileUtil#getCopyFile(String, String)} and provide 
	 * the file object and the desired tag.
	 * 
	 * @param file		Original file to make copy of
	 * @return			A {@link File} object of the copy of the given path
	 */
	public static File getCopyFile(File file) {
		return getCopyFile(file, COPY_TAG);
	}

	/**
	 * Determines a copy of the given path, so to not overwrite existing files. <br>
	 * <br>
	 * <strong>Example</strong>: <p>
	 * <strong><em>Given</em></strong> path: /mnt/sdcard/settings.db<br>
	 * <strong><em>Tag</em></strong>: "copy"<br>
	 * <strong><em>Output</em></strong>: /mnt/sdcard/settings - copy.db<br>
	 * <br>
	 * If the given path already exists, then the algorithm will increment a number in the form <em>" (n)"</em>
	 * to locate a non-existing file. If /mnt/sdcard/settings - copy.db already exists, then the 
	 * algorithm will attempt /mnt/sdcard/settings - copy (2).db and so forth.
	 * 
	 * @param file		Original file to make copy of
	 * @param tag		Appendix tag to change the name of given path (e.g. Copy/Backup/Changed/etc)
	 * @return			A {@link File} object of the copy of the given path
	 */
	public static File getCopyFile(File file, String tag) {

		// A path that does not exist yet is returned unchanged; a copy name is built only when the
		// name is taken.
		if (file.exists()) {
			String filename = getNameWithNoExtension(file.getName());
			String ext = getExtension(file.getName());
			ext = !ext.equals("") ? "." + ext : "";
			String parent = file.getParent();
			// A file with no parent is placed under the filesystem root.
			parent = parent != null ? parent : File.separator;
			tag = tag != null ? tag : COPY_TAG;
			String copyFilename;
			// The first candidate has no number, so the numbered names start at " (2)", e.g.
			// "settings - Copy (2).db".
			int iter = 1;
			do {
				copyFilename = filename + " - " + tag;
				if (iter > 1) {
					copyFilename += String.format(" (%d)", iter);
				}
				copyFilename += ext;
				file = new File(parent, copyFilename);
				iter++;
			} while (file.exists());
		}
		return file;
	}

	/**
	 * Recursively creates a copy of the specified directory
	 * 
	 * @param sourceLocation	Directory or file to backup to targetLocation
	 * @param targetLocation	Target directory to place the copy
	 * @throws IOException		If an I/O error occurs while copying
	 */
	public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {

		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				// Only one directory level is created; the recursion creates each nested level
				// before copying into it.
				targetLocation.mkdir();
			}
			String[] children = sourceLocation.list();
			// list() can return null for an unreadable directory, which throws here and reaches
			// the caller as an exception.
			for (int i = 0; i < children.length; i++) {
				copyDirectory(new File(sourceLocation, children[i]),
						new File(targetLocation, children[i]));
			}
		} else {
			InputStream in = new FileInputStream(sourceLocation);
			OutputStream out = new FileOutputStream(targetLocation);
			byte[] buf = new byte[1024];
			int len;
			// A read of zero or -1 ends the copy.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}
	}

	/**
	 * Creates a new {@link File} at dtFile location with the same contents as srFile
	 * 
	 * @param srFile		Original file to duplicate the contents from
	 * @param dtFile		Destination to place the duplicated file
	 * @return				True if the files were created successfully, False otherwise
	 */
	public static boolean copyFile(File srFile, File dtFile) {

		try {
			InputStream in = new FileInputStream(srFile);
			OutputStream out = new FileOutputStream(dtFile);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			return true;
		} catch (FileNotFoundException e) { 
		} catch (IOException e) { }
		return false;
	}

	/**
	 * Copies a file or directory to a specified destination
	 * 
	 * @param srFile		Source {@link File} to copy; can be directory
	 * @param dtFile		Destination {@link File} to place the source file/directory
	 * @return				True if the copy was successful, False otherwise
	 */
	public static boolean copy(File srFile, File dtFile) {

		boolean result = false;
		if (srFile.isDirectory()) {
			try {
				copyDirectory(srFile, dtFile);
				result = true;
			} catch (IOException e) { }
		} else {
			result = copyFile(srFile, dtFile);
		}
		return result;
	}

	/**
	 * Recursively deletes a directory and all its subfolders/files
	 * 
	 * @param path		Path of directory to delete
	 * @return			True if the deletion was successful, False otherwise
	 */
	public static boolean deleteDirectory(File path) {
		if (path != null && path.isDirectory()) {
			File[] files = path.listFiles();
			if (files == null) {
				// A directory whose contents cannot be listed is deleted directly, which only
				// succeeds when it is empty.
				return path.delete();
			}
			for (File file : files) {
				if (file.isDirectory()) {
					deleteDirectory(file);
				} else {
					file.delete();
				}
			}
		}
		// The directory itself is deleted last, after its children; non-directories and nulls
		// reach this line directly.
		return path != null && path.delete();
	}
	
	/**
	 * Removes all the empty directories from the given base directory
	 * 
	 * @param path		Base path to remove empty directories from<br>
	 * Warning, make sure to backup all your files before using this, 
	 * as it will remove all the empty folder structures within this path.
	 */
	public static void deleteEmptyDirectories(String path) {

		File f = new File(path);
		if (f.isDirectory()) {
			File [] files = f.listFiles();
			// A directory is removed only when empty at the time it is visited; a parent emptied
			// by this pass is not rechecked.
			if (files == null || files.length <= 0) {
				f.delete();
			} else {
				for (File file : files) {
					if (file.isDirectory()) {
						deleteEmptyDirectories(file.getAbsolutePath());
					}
				}
			}
		}
	}

	/**
	 * Determines if the given size specified much fit on the given partition
	 * 
	 * @param target	Target Partition
	 * @param size		Size of the file to transfer
	 * @return			True if the Size can fit on the specified partition, False otherwise
	 */
	public static boolean hasEnoughSpaceOnPartition(String target, long size) {

		boolean result = true;
		try {
			// Free space is measured on the partition holding the parent directory, since the
			// target itself may not exist yet.
			String dir = new File(target).getParent().toString();
			StatFs stat = new StatFs(dir);
			long blocksize = stat.getBlockSize();
			long availableblocks = stat.getAvailableBlocks();
			// Block count times block size gives bytes, e.g. 1000 blocks of 4096 bytes give
			// 4,096,000.
			long availablespace =  availableblocks * blocksize;
			// A size exactly equal to the free space is rejected.
			if (size >= availablespace) {
				Log.e(TAG, "Not enough space on partition");
				result = false;
			}      
		} catch (Exception e) {
			Log.e(TAG, "Problem while getting available space on partition", e);
		}
		return result;
	}

	/**
	 * Reads a file and returns a {@link String}
	 * 
	 * @param filename		Name of the file to read
	 * @return				String representation of file
	 */
	public static String readFile(String filename) {
		return readFile(new File(filename));
	}

	/**
	 * Reads a specified number of lines from the given file
	 * 
	 * @param file			File to read from
	 * @param numOfLines	Number of lines to read from the file
	 * @return				String representation of the file's contents
	 */
	public static String readFile(File file, int numOfLines) {

		String result = null;
		try {
			FileReader reader = new FileReader(file);
			LineNumberReader in = new LineNumberReader(reader, 256);
			String contents = "";
			// Lines are joined with no separator, and the loop stops at end of file before
			// numOfLines is reached.
			while(in.getLineNumber() < numOfLines) {
				String line = in.readLine();
				if (line == null) {
					break;
				}
				contents += line;
			}
			in.close();
			return contents;
		} catch (FileNotFoundException e) {
			Log.e(TAG, file + " not found", e);
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * Reads a file and returns a {@link String}
	 * 
	 * @param file			File to read from
	 * @return				String representation of the file's contents
	 */
	public static String readFile(File file) {

		String fileContents = "";
		// A missing or unreadable file gives an empty string, not null.
		if (!file.exists() || !file.canRead()) {
			return fileContents;
		}
		BufferedReader input = null;
		String buffer;
		try {
			input = new BufferedReader(new FileReader(file), 256);
			// An empty file makes readLine return null; it reads as an empty string.
			fileContents = input.readLine();
			if (fileContents == null)
				fileContents = "";
			while ((buffer = input.readLine()) != null) {
				fileContents += "\n" + buffer;
			}
		} catch (IOException e) {
			Log.e(TAG, "Error reading " + file);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException ignorable) {
				}
			}
		}
		return fileContents;
	}

	/**
	 * Checks whether a given file is a (gzipped) tar archive or not
	 * 
	 * @param file			The file to check
	 * @return				True if the {@link File} object provided is a tar archive, False otherwise
	 */
	public static boolean isTarArchive(File file) {
		boolean isValidTar = false;

		// Fast check: try to open the file as a gzip stream
		FileInputStream fis = null;
		GZIPInputStream gis = null;
		try {
			// This only proves a gzip header can be read, so a gzipped non-tar file is also
			// reported as a tar archive.
			fis = new FileInputStream(file);
			gis = new GZIPInputStream(new BufferedInputStream(fis));
			isValidTar = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// The input stream is closed before the gzip stream, and the NullPointerException
			// catch covers either stream never having been opened.
			try {
				fis.close();
				gis.close();
			}
			catch (NullPointerException e) {}
			catch (Exception e) {}
		}

		if (!isValidTar) {
			// Fast check failed, list the archive with busybox tar instead
			String busybox = RootUtils.getBusyboxUtil();
			// Each single quote is closed, escaped and reopened ('\'') so the whole path stays one
			// shell word even when it contains quotes or spaces.
			String quotedPath = "'" + file.toString().replace("'", "'\\''") + "'";
			String cmd = busybox + " tar tf " + quotedPath;
			SimpleCommand c = new SimpleCommand(500, cmd);
			boolean readable = file.canRead();

			OpenShell shell;
			try {
				// An unreadable file is listed through a root shell, since a normal shell could
				// not open it either.
				if (!readable) shell = OpenShell.startRootShell();
				else shell = OpenShell.startShell();
			} catch (IOException e) {
				Log.i(TAG, "Error while opening the shell", e);
				return false;
			}

			Log.i(TAG, "Checking " + file + " readable?" + readable);

			try {
				shell.add(c).waitForFinish();
			} catch (TimeoutException e) {
				// A listing that does not finish in time is treated as a valid archive
				isValidTar = true;
			} catch (Exception e) {
				Log.i(TAG, "Error while running " + cmd, e);
				return false;
			}

			if (!isValidTar) {
				Shell.CommandResult result = new Shell.CommandResult(c);

				if (result.success() && result.stdout != null) {
					String[] lines = result.stdout.split("[\r\n]+");
					// A single output line holding "tar:" is taken as a busybox error message; any
					// other single line is taken as one archive entry.
					if (lines.length == 1) {
						if (result.stdout.contains("tar:")) {
							isValidTar = false;
						}
						else {
							isValidTar = true;
						}
					} else {
						// Multi-line output counts as a listing unless busybox reports a bad
						// magic, so partial listings with other warnings still pass.
						if (result.stdout.contains("invalid tar magic")) {
							isValidTar = false;
						} else {
							isValidTar = true;
						}
					}
				}
			}
		}
		return isValidTar;
	}

}
