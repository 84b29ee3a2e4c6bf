/*
 * Classifies a file name by its extension against fixed lists held by each enum constant. getType
 * lowercases the extension and scans the constants in declaration order, returning the first whose
 * list contains it, or null when none does.
 */
package com.valdaza.apps.util.file;

import android.text.TextUtils;

// Types are matched in declaration order; the first one listing the extension wins.
public enum FileType {

	Pdf("pdf"),

	Jar("jar"),

	Rar("rar"),

	AndroidApp("apk"),

	Word("doc", "docx"),

	Database("db", "sql", "sqlite"),

	Zip("7z", "bz2", "zip", "zipx"),

	Font("ttf", "otf", "fon", "fnt"),

	ShellScript("bsh", "sh", "ash", "rc"),

	Web("css", "html", "js", "php", "rss", "xhtml", "xml"),

	System("cfg", "conf", "ini", "inf", "prf", "sys", "prop"),

	Tar("tar", "gz", "bz2", "lz", "tgz", "tbz", "taz", "tlz", "txz", "lzma"),

	Text("doc", "docx", "log", "msg", "odt", "pages", "rtf", "tex", "txt", "wpd", "wps"),

	Image("png", "jpg", "jpeg", "bmp", "gif", "jfif", "tif", "tiff", "ico", "yuv", "thm", "dds"),

	Spreadsheet("xltx", "fcs", "ots", "xlr", "xls", "xlsb", "xlshtml", "xlsm", "xlsmhtml", "xlsx"),

	Audio("aif", "iff", "flac", "m3u", "m4a", "mid", "mp2", "mp3", "mpa", "ogg", "ra", "wv", "wav", "wma"),

	Video("3g2", "3gp", "asf", "asx", "avi", "flv", "mov", "mp4", "mpg", "mpeg", "mpeg-4", "rm", "srt", "swf", "vob", "wmv"),

	Script(	"ahk",
									"applescript",
									"as",
									"au3",
									"bat",
									"bas",
									"cmd",
									"coffee",
									"egg",
									"egt",
									"erb",
									"hta",
									"ibi",
									"ici",
									"ijs",
									"itcl",
									"js",
									"jsfl",
									"lua",
									"m",
									"mrc",
									"ncf",
									"nut",
									"php",
									"php?",
									"pl",
									"pm",
									"ps1",
									"ps1xml",
									"psc1",
									"psd1",
									"psm1",
									"py",
									"pyc",
									"pyo",
									"r",
									"rb",
									"rdp",
									"scpt",
									"scptd",
									"sdl",
									"sh",
									"tcl",
									"vbs",
									"xpl",
									"ebuild"),

	Archive("7z", "aac", "ace", "alz", "apk", "at3", "arc", "arj", "ba", "big", "bik", "bin", "bkf", "bzip2", "bld", "c4",
									"cab", "cals", "daa", "deb", "dmg", "ddz", "dpe", "eea", "egg", "egt", "ecab", "ess", "gho",
									"gzip", "ipg", "jar", "lbr", "lqr", "lha", "lzip", "lzo", "lzma", "lzx", "mpq", "nth", "pak",
									"rar", "rag", "rpm", "sen", "sit", "sitx", "skb", "tar", "gz", "tb", "tib", "uha", "uue",
									"viv", "vol", "vsa", "wax", "z", "zoo", "zip");

	/**
	 * Entries are lowercase with no leading dot, the form getType compares against; one extension
	 * may appear under several types.
	 */
	public String[] extensions;

	private FileType(String... exts) {
		extensions = exts;
	}

	public static FileType getType(String filename) {
		FileType fileType = null;
		// Lowercasing makes the match case-insensitive: if the extension comes back as "PDF", it
		// becomes "pdf" and resolves to Pdf.
		String extension = FileUtil.getExtension(filename).toLowerCase();
		// An empty extension skips the scan, so the result stays null.
		if (!TextUtils.isEmpty(extension)) {
			// Order decides overlaps: "bz2" is in both Zip and Tar and yields Zip, "apk" yields
			// AndroidApp rather than Archive, "js" yields Web rather than Script, and "doc" yields
			// Word rather than Text.
			for (FileType type : values()) {
				for (String ext : type.extensions) {
					if (ext.equals(extension)) {
						fileType = type;
						break;
					}
				}
				// The inner break leaves only the extension loop; this check stops the outer loop
				// so a later type cannot overwrite the first match.
				if (fileType != null) {
					break;
				}
			}
		}
		return fileType;
	}
}
