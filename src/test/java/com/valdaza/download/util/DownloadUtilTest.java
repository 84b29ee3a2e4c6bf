/*
 * Tests DownloadUtil, FileDownloader and NetworkUtil against files kept under FileServer.ROOT.
 * Each listener appends short strings to one shared events list, and the tests wait for that list
 * to reach a size and then compare its text. Suffixes on the notes URL pick behaviours the tests
 * rely on: "?stream" sends no length, and "?hold" keeps the transfer open until stopped. setUp
 * gives each test a new temp folder.
 */
package com.valdaza.download.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.valdaza.Ui;
import com.valdaza.starts.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.FileServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilTest {

	private static final String NOTES = "https://site.example/files/notes.txt";
	/**
	 * The local copy of the served notes file. Every successful download is compared with its
	 * bytes.
	 */
	private static final File SERVED = new File(FileServer.ROOT, "site.example/files/notes.txt");

	/**
	 * Filled by both listeners and read by the waits. Tests clear it between stages so each
	 * expected list starts empty.
	 */
	private final List<String> events = new ArrayList<String>();
	private DownloadInfo finished;
	private File dir;

	private final DownloadUtil.DownloadListener utilListener = new DownloadUtil.DownloadListener() {
		public void onStart() {
			events.add("start");
		}

		public void onFinished(String filepath) {
			events.add("finished " + new File(filepath).getName());
		}

		// Progress is recorded only once however many updates arrive, so the expected event list
		// has a fixed length.
		public void onProgressUpdate() {
			if (!events.contains("progress")) {
				events.add("progress");
			}
		}

		public void onCancelled() {
			events.add("cancelled");
		}

		public void onDownloadError(String error) {
			events.add("error " + error);
		}

		public void onAborted() {
			events.add("aborted");
		}
	};

	private final FileDownloader.DownloadListener fileListener = new FileDownloader.DownloadListener() {
		public void onStart(DownloadInfo info) {
			events.add("start");
		}

		public void onErrored(DownloadInfo info, int errorType) {
			// Each error entry carries the error type and the number of tries, for example "error
			// 8 after 4".
			events.add("error " + errorType + " after " + info.numberOfTimesTried);
		}

		public void onDownloadCancelled(DownloadInfo info) {
			events.add("cancelled");
		}

		public void onDownloadCheckingMD5Sum(DownloadInfo info) {
			events.add("md5");
		}

		public void onFinished(DownloadInfo info) {
			finished = info;
			events.add("finished");
		}

		// Only a percentage outside 0 to 100 is recorded. A correct run adds no update events, and
		// any out-of-range value breaks the expected list.
		public void onUpdate(DownloadInfo info, int percentage) {
			if (percentage < 0 || percentage > 100) {
				events.add("progress " + percentage);
			}
		}
	};

	@Before
	public void setUp() throws Exception {
		dir = Screen.prepareDownloads(Files.createTempDirectory("du").toFile());
	}

	/**
	 * Waits only for a minimum count. Order and content are checked afterwards through the list's
	 * text.
	 */
	private void waitForEvents(int count) throws Exception {
		Ui.waitFor(() -> events.size() >= count);
	}

	private String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void downloadUtilReportsProgressAndFinish() throws Exception {
		File notes = new File(dir, "sub/notes.txt");
		// The "sub" folder does not exist yet, so a passing run shows that the download creates
		// missing parent folders. Three events are expected: start, one progress, then finished
		// with the file name.
		new DownloadUtil(NOTES, notes, utilListener).download();
		waitForEvents(3);
		assertEquals("[start, progress, finished notes.txt]", events.toString());
		assertEquals(read(SERVED), read(notes));
	}

	@Test
	public void downloadUtilReportsErrorsAndAbort() throws Exception {
		File file = new File(dir, "file");
		DownloadUtil util = new DownloadUtil("https://site.example/missing", file, utilListener);
		util.download();
		waitForEvents(2);
		// The same DownloadUtil is reused with a new URL. Both the 404 and the missing length come
		// right after their own start event, and no file is left behind.
		util.download(NOTES + "?stream", file.getPath());
		waitForEvents(4);
		assertEquals("[start, error Invalid response code: 404, start, error Invalid content length!]",
				events.toString());
		assertFalse(file.exists());

		events.clear();
		// The held transfer is stopped once progress has begun. That gives a cancelled event and
		// removes the partial file.
		util.download(NOTES + "?hold", file.getPath());
		Ui.waitFor(() -> events.contains("progress"));
		util.stopDownload();
		Ui.waitFor(() -> events.contains("cancelled"));
		assertFalse(file.exists());

		// a download started over another is the one followed: the first one's error says nothing
		events.clear();
		File second = new File(dir, "second");
		util.download("https://site.example/missing", new File(dir, "first").getPath());
		util.download(NOTES + "?slow", second.getPath());
		Ui.waitFor(() -> events.contains("finished second"));
		assertEquals("[start, start, progress, finished second]", events.toString());
		assertEquals(read(SERVED), read(second));
	}

	@Test
	public void fileDownloaderResumesAndChecksTheSum() throws Exception {
		String served = read(SERVED);
		File notes = new File(dir, "notes.txt");
		// Puts the first 5000 served characters at the ".download" name next to the target. This
		// is the partial file that FileDownloader picks up and resumes from.
		Files.write(new File(dir, "notes.txt.download").toPath(), served.substring(0, 5000).getBytes());
		// The given sum has to match the served file, so the check event comes between start and
		// finished.
		new FileDownloader(NOTES, notes.getPath(), "900fcb6919166283705c7883f7a1125e", fileListener).download();
		waitForEvents(3);
		assertEquals("[start, md5, finished]", events.toString());
		assertEquals(served, read(notes));
		// the 5000 bytes on disk count in both, so progress ends at 100%
		assertEquals(SERVED.length(), finished.fileLength);
		assertEquals(SERVED.length(), finished.downloadedAmount);

		events.clear();
		File wrong = new File(dir, "wrong.txt");
		// With a sum that cannot match, the third event is the error after one try, and neither
		// the partial file nor the final file is kept.
		new FileDownloader(NOTES, wrong.getPath(), "0123", fileListener).download();
		waitForEvents(3);
		assertEquals("error 2 after 1", events.get(2));
		assertFalse(new File(dir, "wrong.txt.download").exists());
		assertFalse(wrong.exists());
	}

	@Test
	public void fileDownloaderRetriesAndReplacesAPlainFileInThePath() throws Exception {
		FileDownloader missing = new FileDownloader("https://site.example/missing", new File(dir, "m").getPath(),
				fileListener);
		// With three retries, the single error is reported after four tries: the first one plus
		// three retries. It arrives as the first event, with no start before it.
		missing.setMaxRetries(3);
		missing.download();
		waitForEvents(1);
		assertEquals("error 8 after 4", events.get(0));
		events.clear();
		// A string that does not parse as a URL fails on the first try with ERRORED_MALFORMED_URL.
		new FileDownloader("no url", new File(dir, "n").getPath(), fileListener).download();
		waitForEvents(1);
		assertEquals("error " + FileDownloader.ERRORED_MALFORMED_URL + " after 1", events.get(0));

		// with no length sent, no progress goes past its bounds
		events.clear();
		new FileDownloader(NOTES + "?stream", new File(dir, "s").getPath(), fileListener).download();
		waitForEvents(2);
		assertEquals("[start, finished]", events.toString());

		events.clear();
		// A plain file named "folder" sits where a folder is needed. The download still succeeds
		// into a folder of that name, so the file gets replaced.
		File blocker = new File(dir, "folder");
		Files.write(blocker.toPath(), "not a folder".getBytes());
		File inFolder = new File(blocker, "notes.txt");
		new FileDownloader(NOTES, inFolder.getPath(), fileListener).download();
		waitForEvents(2);
		assertEquals("[start, finished]", events.toString());
		assertEquals(read(SERVED), read(inFolder));
	}

	@Test
	public void networkUtilReadsDownloadsAndComparesWithTheServer() throws Exception {
		assertEquals(read(new File(FileServer.ROOT, "downloads.example/hosts/hosts_versions.js")),
				NetworkUtil.readFromUrl("http://downloads.example/hosts/hosts_versions.js"));
		// A missing page reads as an empty string rather than throwing.
		assertEquals("", NetworkUtil.readFromUrl("http://downloads.example/missing"));
		File notes = new File(dir, "notes.txt");
		// The comparison is false while the file does not exist and true once downloadFromUrl has
		// saved it.
		assertFalse(NetworkUtil.isFileSameAsUrl(NOTES, notes.getPath()));
		assertTrue(NetworkUtil.downloadFromUrl(NOTES, notes.getPath()));
		assertEquals(read(SERVED), read(notes));
		assertTrue(NetworkUtil.isFileSameAsUrl(NOTES, notes.getPath()));
		// A missing URL makes downloadFromUrl return false instead of throwing.
		assertFalse(NetworkUtil.downloadFromUrl("https://site.example/missing", new File(dir, "m").getPath()));
		assertTrue(NetworkUtil.isConnectedToNetwork(RuntimeEnvironment.getApplication()));
	}
}
