/*
 * Checks the file utilities: name and size formatting, file type lookup, standard paths, reading,
 * writing, copying and deleting, checksums, archive detection and remote icon URLs. Each test gets
 * a fresh temporary folder from setUp, and the icon test starts FileServer so the icon URL can be
 * fetched.
 */
package com.valdaza.apps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.valdaza.apps.root.RootCommands;
import com.valdaza.apps.util.file.FileIcon;
import com.valdaza.apps.util.file.FileType;
import com.valdaza.apps.util.file.FileUtil;
import com.valdaza.apps.util.file.MD5Checksum;
import com.valdaza.apps.util.file.Paths;
import com.valdaza.apps.util.main.Util;
import com.valdaza.starts.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.FileServer;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	private File dir;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("files").toFile();
	}

	@Test
	public void namesAndSizes() {
		// The extension is what follows the last dot, so notes.old.txt gives txt and leaves
		// notes.old as the name.
		assertEquals("txt", FileUtil.getExtension("notes.old.txt"));
		assertEquals("notes.old", FileUtil.getNameWithNoExtension("notes.old.txt"));
		assertEquals("notes.txt", FileUtil.getFilename("/a/b/notes.txt"));
		// 1500 bytes in decimal units is 1.5 kB; passing false switches to binary units, and
		// 1536/1024 gives 1.5 KiB.
		assertEquals("1.5 kB", FileUtil.formatFileSize(1500));
		assertEquals("1.5 KiB", FileUtil.formatFileSize(1536, false));
		assertEquals(FileType.Audio, FileType.getType("song.mp3"));
		// bz2 counts as the Zip type.
		assertEquals(FileType.Zip, FileType.getType("a.bz2"));
		assertEquals(new File("/system"), Paths.ANDROID_ROOT);
		assertEquals(new File(Paths.INTERNAL_STORAGE, "Download"),
				Paths.getInternalStorageSubDirectory(Paths.DIRECTORY_DOWNLOADS));
	}

	@Test
	public void readWriteCopyAndDelete() throws Exception {
		File file = new File(dir, "a/notes.txt");
		// Only the parent a is missing, since dir already exists, so a single mkdir is enough.
		file.getParentFile().mkdir();
		assertTrue(FileUtil.writeNewFile(file, "one\ntwo\nthree\n"));
		// readFile with 2 returns the first two lines joined without their newlines, onetwo.
		assertEquals("onetwo", FileUtil.readFile(file, 2));
		File empty = new File(dir, "empty");
		empty.createNewFile();
		assertEquals("", FileUtil.readFile(empty));
		// The checksum of the 14 bytes just written, as lower-case hex.
		assertEquals("deed54b823522e0525693b090363f9df", MD5Checksum.getMD5Checksum(file.getPath()));
		File copy = FileUtil.getCopyFile(file);
		assertTrue(FileUtil.copyFile(file, copy));
		assertEquals(new String(Files.readAllBytes(file.toPath())), new String(Files.readAllBytes(copy.toPath())));
		File other = new File(dir, "b");
		// copyDirectory copies a, with its file, into b, which did not exist before.
		FileUtil.copyDirectory(new File(dir, "a"), other);
		assertTrue(new File(other, "notes.txt").exists());
		assertTrue(FileUtil.deleteDirectory(other));
		assertFalse(other.exists());
		Screen.registerDisk(dir);
		assertTrue(FileUtil.hasEnoughSpaceOnPartition(file.getPath(), 1000));
		// No partition can have Long.MAX_VALUE bytes free, so this check must say no, while 1000
		// bytes must fit.
		assertFalse(FileUtil.hasEnoughSpaceOnPartition(file.getPath(), Long.MAX_VALUE));
	}

	@Test
	public void archivesAreRecognised() throws Exception {
		File zip = new File(dir, "a.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("x.txt"));
		out.write("x".getBytes());
		out.close();
		assertTrue(FileUtil.isValidZip(zip.getPath()));
		File notZip = new File(dir, "b.zip");
		// Right suffix, wrong content: isValidZip must look at the bytes, not at the .zip name.
		Files.write(notZip.toPath(), "plain".getBytes());
		assertFalse(FileUtil.isValidZip(notZip.getPath()));
		File tar = new File(dir, "a.tar.gz");
		// The tar archive comes from RootCommands.tar, and a plain text file is not taken for a
		// tar.
		assertTrue(RootCommands.tar(tar, zip.getPath()));
		assertTrue(FileUtil.isTarArchive(tar));
		assertFalse(FileUtil.isTarArchive(notZip));
	}

	@Test
	public void iconsComeFromTheIconServer() throws Exception {
		FileServer.start();
		File download = new File(dir, "Download");
		download.mkdir();
		// A folder named Download maps to the download folder icon under the gray folder icon base
		// URL.
		assertEquals(FileIcon.RemoteIcon.BASE_FOLDER_ICONS_GRAY_URL + FileIcon.RemoteIcon.FOLDER_DOWNLOAD,
				FileIcon.RemoteIcon.getUrl(download));
		String url = FileIcon.RemoteIcon.getUrl(new File(dir, "notes.txt"));
		// A .txt name maps to the TXT icon URL, even though the file was never created.
		assertEquals(FileIcon.RemoteIcon.TXT, url);
		Bitmap icon = Util.getBitmapFromURL(url);
		assertNotNull(icon);
		assertEquals(48, icon.getWidth());
	}
}
