/*
 * Runs Downloader against FileServer's files and records what it reports through one shared
 * listener, then checks the files written, the order of callbacks, broadcasts, notifications,
 * database records, the progress dialog and the service. NOTES is served from SERVED, so a
 * finished download is checked by comparing the two files. Events go to events as short strings,
 * filenames to named, progress values to percentages and failed infos to errored. Many assertions
 * compare the whole events list, so each callback adds at most one entry there, and onUpdate adds
 * its entry only once. Tests wait for a named event, since the downloads finish on other threads.
 */
package com.valdaza.apps.util.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valdaza.Ui;
import com.valdaza.apps.util.file.Paths;
import com.valdaza.starts.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.FileServer;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

	static final String NOTES = "https://site.example/files/notes.txt";
	static final String NOTES_MD5 = "900fcb6919166283705c7883f7a1125e";
	/**
	 * The URL's host and path map onto this file under FileServer.ROOT, which holds the content
	 * served for NOTES.
	 */
	static final File SERVED = new File(FileServer.ROOT, "site.example/files/notes.txt");

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<String>();
	private final List<DownloadInfo> errored = new ArrayList<DownloadInfo>();
	private final List<String> named = new ArrayList<String>();
	private final List<Integer> percentages = new ArrayList<Integer>();
	private File dir;

	/** Writes down what the downloader tells its listener. */
	final Downloader.DownloadListener listener = new Downloader.DownloadListener() {
		public void onFinished(DownloadInfo info, boolean isLastDownload) {
			named.add("finished " + info.getFilename());
			events.add(isLastDownload ? "finished last" : "finished");
		}

		public void onUpdate(DownloadInfo info, int progress) {
			percentages.add(progress);
			// Only the first update is noted, so the events lists don't depend on how many
			// progress calls a download makes.
			if (!events.contains("update")) {
				events.add("update");
			}
		}

		public void onErrored(DownloadInfo info, int errorCode) {
			errored.add(info);
			events.add("error " + errorCode);
		}

		public void onStart(DownloadInfo info, int current, List<DownloadInfo> list) {
			named.add("start " + info.getFilename());
			events.add("start");
		}

		public void onDownloadCancelled(DownloadInfo info) {
			events.add("cancelled");
		}
	};

	@Before
	public void setUp() throws Exception {
		dir = Screen.prepareDownloads(Files.createTempDirectory("dl").toFile());
	}

	private String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	private void waitForEvent(String event) throws Exception {
		try {
			Ui.waitFor(() -> events.contains(event));
		} catch (AssertionError e) {
			// On timeout, the error is replaced by one that carries the events seen so far,
			// showing how far the download got.
			throw new AssertionError(events.toString());
		}
	}

	@Test
	public void aListIsDownloadedWithNotificationsBroadcastsAndItsRecord() throws Exception {
		File notes = new File(dir, "notes.txt");
		File icon = new File(dir, "sub/icon.png");
		Downloader downloader = new Downloader(new String[] { NOTES, "http://site.example/favicon.ico" },
				new String[] { notes.getPath(), icon.getPath() }, new String[] { NOTES_MD5, null })
				.showStatusbarNotifications(context).sendBroadcastsWith(context)
				.storeDownloadsInDatabase(context).setDownloadListener(listener);
		// download returns at once; the files are fetched on other threads.
		downloader.download();
		// The main thread runs nothing until both files are done, so each finished callback
		// must carry its own file's last-download flag.
		long end = System.currentTimeMillis() + 10000;
		// Polls every 20 ms for at most 10 seconds, end being now plus 10000 ms.
		while (!downloader.isFinishedDownloading() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		waitForEvent("finished last");
		assertEquals(read(SERVED), read(notes));
		assertTrue(icon.exists());
		// Only notes.txt adds an update entry; any update for the icon is not added again, as
		// update is already recorded.
		assertEquals("[start, update, finished, start, finished last]", events.toString());
		assertEquals("[start notes.txt, finished notes.txt, start icon.png, finished icon.png]", named.toString());

		List<String> actions = new ArrayList<String>();
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// Each broadcast becomes, for example, STARTED notes.txt: the action prefix is
			// stripped and the file name from the DOWNLOAD_INFO extra is appended.
			actions.add(sent.getAction().replace("com.valdaza.apps.DOWNLOAD_", "")
					+ " " + ((DownloadInfo) sent.getParcelableExtra(Downloader.Extras.DOWNLOAD_INFO)).getFilename());
			if (sent.getAction().equals(Downloader.Actions.DOWNLOAD_UPDATED)) {
				// Progress travels as an Integer extra on each update broadcast.
				assertTrue(sent.getExtras().get(Downloader.Extras.DOWNLOAD_PROGRESS) instanceof Integer);
			}
		}
		assertEquals("STARTED notes.txt", actions.get(0));
		assertTrue(actions.contains("FINISHED notes.txt"));
		assertEquals("FINISHED icon.png", actions.get(actions.size() - 1));
		assertTrue(actions.contains("UPDATED notes.txt"));

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		int id = downloader.getOngoingNotificationId();
		// After finishing, the ongoing notification at the base id is gone, and id + 2 holds the
		// finished notice.
		assertNull(shadowOf(nm).getNotification(id));
		assertEquals("Download finished", shadowOf(shadowOf(nm).getNotification(id + 2)).getContentText());

		DownloadDatabase db = new DownloadDatabase(context);
		List<DownloadDatabase.DownloadDatabaseInfo> finished = DownloadDatabase.getDownloads(db, "FINISHED");
		// Both downloads must be recorded as FINISHED; the check allows more rows than these two.
		assertTrue(finished.size() >= 2);
	}

	@Test
	public void withNoPathTheFileGoesToTheDownloadFolder() throws Exception {
		// With no path given, the file is expected in the internal Download folder under its URL's
		// name, so any copy left there is removed first.
		File expected = new File(Paths.getInternalStorageSubDirectory(Paths.DIRECTORY_DOWNLOADS), "notes.txt");
		expected.delete();
		Screen.registerDisk(expected.getParentFile());
		new Downloader(NOTES).setDownloadListener(listener).download();
		waitForEvent("finished last");
		assertEquals(read(SERVED), read(expected));
	}

	@Test
	public void aFileOfUnknownLengthShowsNoProgressPastItsBounds() throws Exception {
		File notes = new File(dir, "notes.txt");
		// The ?stream variant is expected to arrive without a known length, and every reported
		// percentage must still stay between 0 and 100.
		new Downloader(NOTES + "?stream", notes.getPath()).setDownloadListener(listener).download();
		waitForEvent("finished last");
		assertEquals(read(SERVED), read(notes));
		for (int percentage : percentages) {
			assertTrue(percentages.toString(), percentage >= 0 && percentage <= 100);
		}
	}

	@Test
	public void aPartialFileIsResumedAndATooLongOneStartsOver() throws Exception {
		String served = read(SERVED);
		File notes = new File(dir, "notes.txt");
		// A .download file beside the target is the partial download; its first 10000 characters
		// should be resumed from, not fetched again.
		File partial = new File(dir, "notes.txt.download");
		Files.write(partial.toPath(), served.substring(0, 10000).getBytes());
		new Downloader(NOTES, notes.getPath()).setDownloadListener(listener).download();
		waitForEvent("finished last");
		assertEquals(served, read(notes));

		// a partial file as long as the served one is refused (416), dropped, and fetched anew
		events.clear();
		File other = new File(dir, "other.txt");
		// Here the partial file is longer than the served one by the five characters of extra.
		Files.write(new File(dir, "other.txt.download").toPath(), (served + "extra").getBytes());
		new Downloader(NOTES, other.getPath()).setDownloadListener(listener).download();
		waitForEvent("finished last");
		assertEquals(served, read(other));
	}

	@Test
	public void errorsRetriesAndTheChecksum() throws Exception {
		File bad = new File(dir, "missing.txt");
		File wrongSum = new File(dir, "notes.txt");
		// The first URL is missing and the second carries a checksum that cannot match;
		// setMaxRetries(2) allows three tries in all for the first.
		Downloader downloader = new Downloader(new String[] { "https://site.example/missing.txt", NOTES },
				new String[] { bad.getPath(), wrongSum.getPath() }, new String[] { null, "0123" })
				.setMaxRetries(2).setDownloadListener(listener);
		downloader.download();
		waitForEvent("error " + Downloader.ErrorCodes.ERRORED_CHECKSUM_DOESNT_MATCH);
		// Index 1, because the missing file's start is recorded first.
		assertEquals("error " + Downloader.ErrorCodes.ERRORED_NON_200_STATUS, events.get(1));
		assertEquals("missing.txt", errored.get(0).getFilename());
		// One first try plus two retries gives 3.
		assertEquals(3, errored.get(0).numberOfTimesTried);
		assertEquals("notes.txt", errored.get(1).getFilename());
		// A file whose checksum fails is not kept, neither at its path nor as the partial
		// .download file.
		assertFalse(wrongSum.exists());
		assertTrue(downloader.isFinishedDownloading());
		assertFalse(new File(dir, "notes.txt.download").exists());
	}

	@Test
	public void aFileOfTheSameSizeIsKeptAndAPlainFileInThePathIsReplaced() throws Exception {
		File same = new File(dir, "same.txt");
		// As many x characters as SERVED has bytes, so the existing file matches the served one by
		// size only.
		String sameSize = new String(new char[(int) SERVED.length()]).replace('\0', 'x');
		Files.write(same.toPath(), sameSize.getBytes());
		File blocker = new File(dir, "folder");
		// A plain file named folder sits where the second target's parent folder has to go.
		Files.write(blocker.toPath(), "not a folder".getBytes());
		File inFolder = new File(blocker, "notes.txt");
		new Downloader(new String[] { NOTES, NOTES }, new String[] { same.getPath(), inFolder.getPath() })
				.storeDownloadsInDatabase(context).setDownloadListener(listener).download();
		waitForEvent("finished last");
		// The same-size file is kept without any update, while the second target is fetched once
		// the blocking file gives way to a folder.
		assertEquals("[start, finished, start, update, finished last]", events.toString());
		assertEquals(sameSize, read(same));
		// the kept file is recorded as finished now, as the fetched one is
		List<DownloadDatabase.DownloadDatabaseInfo> records = DownloadDatabase.getDownloads(new DownloadDatabase(context), "FINISHED");
		assertEquals(2, records.size());
		for (DownloadDatabase.DownloadDatabaseInfo record : records) {
			// endTime must be set for the kept file as well as for the fetched one.
			assertTrue(record.endTime > 0);
		}
		assertEquals(read(SERVED), read(inFolder));
	}

	@Test
	public void aCancelStopsTheQueueOnceWithItsNotification() throws Exception {
		final Downloader downloader = new Downloader(new String[] { NOTES + "?hold", NOTES },
				new String[] { new File(dir, "slow.txt").getPath(), new File(dir, "next.txt").getPath() })
				.showStatusbarNotifications(context).sendBroadcastsWith(context);
		downloader.setDownloadListener(new Downloader.DownloadListener() {
			public void onFinished(DownloadInfo info, boolean isLastDownload) {
				listener.onFinished(info, isLastDownload);
			}

			public void onUpdate(DownloadInfo info, int progress) {
				// The first progress call stops the whole downloader, so next.txt must never
				// start.
				downloader.stopDownload();
			}

			public void onErrored(DownloadInfo info, int errorCode) {
				listener.onErrored(info, errorCode);
			}

			public void onStart(DownloadInfo info, int current, List<DownloadInfo> list) {
				listener.onStart(info, current, list);
			}

			public void onDownloadCancelled(DownloadInfo info) {
				listener.onDownloadCancelled(info);
			}
		});
		downloader.download();
		waitForEvent("cancelled");
		Ui.waitFor(() -> Downloader.getDownloaders().isEmpty());
		// Only the first start and one cancelled are expected: no error, no finished and no second
		// start.
		assertEquals("[start, cancelled]", events.toString());
		int cancelled = 0;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (sent.getAction().equals(Downloader.Actions.DOWNLOAD_CANCELLED)) {
				cancelled++;
			}
		}
		// Cancelling once must send exactly one cancelled broadcast.
		assertEquals(1, cancelled);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The cancel notice uses the ongoing id plus 1, while the finished notice in the first
		// test uses plus 2.
		assertEquals("Download cancelled", shadowOf(shadowOf(nm)
				.getNotification(downloader.getOngoingNotificationId() + 1)).getContentText());
		assertFalse(new File(dir, "next.txt").exists());
	}

	@Test
	public void theProgressDialogFollowsTheDownload() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new Downloader(new String[] { "https://site.example/missing.txt", NOTES + "?slow" },
				new String[] { new File(dir, "missing.txt").getPath(), new File(dir, "notes.txt").getPath() },
				new String[] { null, null }).showProgressDialog(activity).setDownloadListener(listener).download();
		// showProgressDialog shows the dialog as soon as download is called, before any callback.
		assertTrue(Ui.dialog().isShowing());
		assertNotNull(Ui.withText(Ui.dialogView(), "Please wait…"));
		waitForEvent("error " + Downloader.ErrorCodes.ERRORED_NON_200_STATUS);
		// The first file's error must not close the dialog; it closes only once the last file
		// finishes.
		assertTrue(Ui.dialog().isShowing());
		waitForEvent("finished last");
		assertFalse(Ui.dialog().isShowing());
	}

	@Test
	public void theServiceRunsTheListAndStopsItselfWhenAllAreDone() throws Exception {
		File notes = new File(dir, "notes.txt");
		// sendToService hands the list to DownloadService through a start intent instead of
		// downloading here.
		new Downloader(NOTES, notes.getPath()).sendToService(context).download();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
		// Robolectric does not run started services by itself, so the service is built from that
		// intent and given one start command.
		Service service = Robolectric.buildService(DownloadService.class, start).create()
				.startCommand(0, 1).get();
		Ui.waitFor(() -> notes.exists() && Downloader.getDownloaders().isEmpty());
		// Two seconds of main looper time let any delayed stop run before isStoppedBySelf is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(read(SERVED), read(notes));
	}
}
