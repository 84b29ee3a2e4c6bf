/*
 * Maps a file or directory to the URL of a remote PNG icon. getUrl sends directories to
 * getDirectoryUrl and everything else to getFileUrl, and both work only on the absolute path
 * string. Directory icons come from one of three theme folders picked by FolderTheme, and the icon
 * is chosen by the last path segment or by comparing the path with the system root and removable
 * storage. File icons come from one folder with no theme, chosen first by FileType and then by the
 * MIME type Android reports for the extension.
 */
package com.valdaza.apps.util.file;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;

public class FileIcon {

	public static class RemoteIcon {

		/**
		 * Selects which of the three folder-icon base URLs getDirectoryUrl prefixes; it has no
		 * effect on file icons.
		 */
		public static enum FolderTheme {
			Black,
			Yellow,
			Gray
		}

		/**
		 * Every file icon constant below, SDCARD included, is already a full URL built on this
		 * base.
		 */
		public final static String BASE_FILE_ICONS_URL = "http://icons.example/android/apps/images/file_icons/files/";

		public final static String BASE_FOLDER_ICONS_BLACK_URL = "http://icons.example/android/apps/images/file_icons/folder_black/";
		public final static String BASE_FOLDER_ICONS_YELLOW_URL = "http://icons.example/android/apps/images/file_icons/folder_yellow/";
		public final static String BASE_FOLDER_ICONS_GRAY_URL = "http://icons.example/android/apps/images/file_icons/folder_gray/";

		public final static String APK = BASE_FILE_ICONS_URL + "file_apk.png";
		public final static String ARCHIVE = BASE_FILE_ICONS_URL + "file_archive.png";
		public final static String DATABASE = BASE_FILE_ICONS_URL + "file_database.png";
		public final static String FILE = BASE_FILE_ICONS_URL + "file_normal.png";
		public final static String FONT = BASE_FILE_ICONS_URL + "file_font.png";
		public final static String IMAGE = BASE_FILE_ICONS_URL + "file_image.png";
		public final static String SCRIPT = BASE_FILE_ICONS_URL + "file_script.png";
		public final static String MSWORD = BASE_FILE_ICONS_URL + "file_msword.png";
		public final static String MUSIC = BASE_FILE_ICONS_URL + "file_music.png";
		public final static String MSXLS = BASE_FILE_ICONS_URL + "file_msxls.png";
		public final static String PDF = BASE_FILE_ICONS_URL + "file_pdf.png";
		public final static String RAR = BASE_FILE_ICONS_URL + "file_rar.png";
		public final static String SDCARD = BASE_FILE_ICONS_URL + "sdcard.png";
		public final static String SYMLINK = BASE_FILE_ICONS_URL + "file_symlink.png";
		public final static String SYSTEM = BASE_FILE_ICONS_URL + "file_system.png";
		public final static String TAR = BASE_FILE_ICONS_URL + "file_tar.png";
		public final static String TXT = BASE_FILE_ICONS_URL + "file_txt.png";
		public final static String VIDEO = BASE_FILE_ICONS_URL + "file_video.png";
		public final static String WEB = BASE_FILE_ICONS_URL + "file_web.png";
		public final static String WORDDOC = BASE_FILE_ICONS_URL + "file_doc.png";
		public final static String ZIP = BASE_FILE_ICONS_URL + "file_zip.png";

		/**
		 * Unlike the file constants, these are bare file names; getDirectoryUrl appends one to the
		 * base URL of the chosen theme, so the same name resolves inside each theme folder.
		 */
		public final static String FOLDER_DOCUMENTS = "folder_documents.png";
		public final static String FOLDER_DOWNLOAD = "folder_download.png";
		public final static String FOLDER_LIBRARY = "folder_library.png";
		public final static String FOLDER_MOVIES = "folder_movies.png";
		public final static String FOLDER_MUSIC = "folder_music.png";
		public final static String FOLDER_NORMAL = "folder_normal.png";
		public final static String FOLDER_PHOTOS = "folder_photos.png";
		public final static String FOLDER_SYSTEM = "folder_system.png";

		public static String getUrl(File file) {
			// Gray is the default theme.
			return getUrl(file, FolderTheme.Gray);
		}

		public static String getUrl(File file, FolderTheme folderTheme) {
			// isDirectory is false for a path that does not exist, so such a path is treated as a
			// file and gets its icon from its extension.
			return file.isDirectory() ? getDirectoryUrl(file.getAbsolutePath(), folderTheme) : getFileUrl(
					file.getAbsolutePath(), folderTheme);
		}

		public static String getDirectoryUrl(String path, FolderTheme folderTheme) {
			String url, baseUrl;
			switch (folderTheme) {
				case Black:
					baseUrl = BASE_FOLDER_ICONS_BLACK_URL;
					break;
				case Yellow:
					baseUrl = BASE_FOLDER_ICONS_YELLOW_URL;
					break;
				case Gray:
				default:
					baseUrl = BASE_FOLDER_ICONS_GRAY_URL;
			}
			// Takes the text after the last separator: "/a/b/DCIM" gives "DCIM"; a path with no
			// separator gives the whole string, and one ending in a separator gives an empty name
			// that matches no special folder.
			String filename = path.substring(path.lastIndexOf(File.separator) + 1);
			// Well-known folders are recognised by name alone, whatever their parent, and these
			// checks run before the full-path checks below, so a name match wins.
			if (filename.equals(Paths.DIRECTORY_DCIM) || filename.equals(Paths.DIRECTORY_PICTURES)) {
				url = baseUrl + FOLDER_PHOTOS;
			} else if (filename.equals(Paths.DIRECTORY_DOCUMENTS)) {
				url = baseUrl + FOLDER_DOCUMENTS;
			} else if (filename.equals(Paths.DIRECTORY_DOWNLOADS)) {
				url = baseUrl + FOLDER_DOWNLOAD;
			} else if (filename.equals(Paths.DIRECTORY_MOVIES)) {
				url = baseUrl + FOLDER_MOVIES;
			} else if (filename.equals(Paths.DIRECTORY_MUSIC) || filename.equals(Paths.DIRECTORY_RINGTONES)
					|| filename.equals(Paths.DIRECTORY_NOTIFICATIONS) || filename.equals(Paths.DIRECTORY_ALARMS)) {
				url = baseUrl + FOLDER_MUSIC;
			} else if ((path.equals(Paths.ANDROID_ROOT.getAbsolutePath()))) {
				url = baseUrl + FOLDER_SYSTEM;
			} else {
				// The removable storage root may be absent, hence the null check; on a match the
				// theme-less SDCARD URL replaces a themed folder icon.
				File removableSD = Paths.getSecondaryStorageDirectory();
				if (removableSD != null && removableSD.getAbsolutePath().equals(path)) {
					url = SDCARD;
				} else {
					url = baseUrl + FOLDER_NORMAL;
				}
			}
			return url;
		}

		public static String getFileUrl(String path, FolderTheme folderTheme) {
			String url;
			// Lowercasing here serves only the MIME lookups, since FileType.getType lowercases on
			// its own.
			String filename = path.substring(path.lastIndexOf(File.separator) + 1);
			String extension = FileUtil.getExtension(filename).toLowerCase();
			// A name whose extension lowercases to "jpg" gives Image and so IMAGE; null means the
			// extension is empty or listed under no type.
			FileType type = FileType.getType(filename);
			if (type != null) {
				// Some types share an icon: Archive and Jar both give ARCHIVE, and Script and
				// ShellScript both give SCRIPT.
				switch (type) {
					case AndroidApp:
						url = APK;
						break;
					case Archive:
					case Jar:
						url = ARCHIVE;
						break;
					case Audio:
						url = MUSIC;
						break;
					case Database:
						url = DATABASE;
						break;
					case Font:
						url = FONT;
						break;
					case Image:
						url = IMAGE;
						break;
					case Pdf:
						url = PDF;
						break;
					case Rar:
						url = RAR;
						break;
					case Script:
					case ShellScript:
						url = SCRIPT;
						break;
					case Spreadsheet:
						url = MSXLS;
						break;
					case Tar:
						url = TAR;
						break;
					case Text:
						url = TXT;
						break;
					case Video:
						url = VIDEO;
						break;
					case Web:
						url = WEB;
						break;
					case Word:
						url = MSWORD;
						break;
					case Zip:
						url = ZIP;
						break;
					case System:
						url = SYSTEM;
						break;
					default:
						MimeTypeMap map = MimeTypeMap.getSingleton();
						String mime = map.getMimeTypeFromExtension(extension);
						if (!TextUtils.isEmpty(mime)) {
							if (mime.startsWith("image/")) {
								url = IMAGE;
							} else if (mime.startsWith("video/")) {
								url = VIDEO;
							} else if (mime.startsWith("audio/")) {
								url = MUSIC;
							} else {
								url = FILE;
							}
						} else {
							url = FILE;
						}
				}
			} else {
				// Unknown extensions fall back to the MIME type Android knows, so a media
				// extension missing from FileType still gets the image, video or music icon by its
				// major type; anything else, including no MIME type, gets FILE.
				MimeTypeMap map = MimeTypeMap.getSingleton();
				String mime = map.getMimeTypeFromExtension(extension);
				if (!TextUtils.isEmpty(mime)) {
					if (mime.startsWith("image/")) {
						url = IMAGE;
					} else if (mime.startsWith("video/")) {
						url = VIDEO;
					} else if (mime.startsWith("audio/")) {
						url = MUSIC;
					} else {
						url = FILE;
					}
				} else {
					url = FILE;
				}
			}
			return url;
		}
	}
}
