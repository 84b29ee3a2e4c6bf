/*
 * Robolectric tests of the download manager screens. A finished download seeded into
 * DownloadDatabase is listed, then opened, deleted, fetched again and removed through its item
 * menu. Running Downloaders are cancelled either from the list's confirmation dialog or through
 * CancelDownloadActivity started with their notification id. An unknown notification id falls back
 * to a toast and the manager list. setUp gives each test a new download folder and waits until no
 * Downloader is left from an earlier test, so the list starts from a known state.
 */
package com.valdaza.apps.util.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.valdaza.Ui;
import com.valdaza.apps.util.download.activities.CancelDownloadActivity;
import com.valdaza.apps.util.download.activities.ManageDownloadsActivity;
import com.valdaza.starts.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ManageDownloadsTest {

	/**
	 * The application context is shared by the database helper and the Downloaders, so both see
	 * the same stored rows.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private File dir;

	@Before
	public void setUp() throws Exception {
		// Every file a test creates goes into the folder that Screen.prepareDownloads returns for
		// a new temp directory.
		dir = Screen.prepareDownloads(Files.createTempDirectory("dl").toFile());
		// Without this wait, a download still running from a previous test could add its own rows
		// to the list counts checked below.
		Ui.waitFor(() -> Downloader.getDownloaders().isEmpty());
	}

	/**
	 * Writes a four-byte file and makes it the only row in the database: a FINISHED entry whose 4
	 * matches the bytes written, with start and end times one second apart.
	 */
	private File finishedDownload(String name) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), "done".getBytes());
		DownloadDatabase db = new DownloadDatabase(context);
		db.open(true);
		// Clearing first matters because both tests call this helper. The list then holds exactly
		// this one entry and never an older one.
		db.deleteAll();
		db.create(name, DownloaderTest.NOTES, file.getPath(), "FINISHED", false, 4,
				System.currentTimeMillis() - 1000, System.currentTimeMillis());
		db.close();
		return file;
	}

	private ListView list(Activity activity) throws Exception {
		// The adapter can still be empty right after setup, so the wait holds until it has rows
		// before any count is read.
		ListView list = Ui.find(activity.getWindow().getDecorView(), ListView.class);
		Ui.waitFor(() -> list.getCount() > 0);
		return list;
	}

	@Test
	public void aFinishedDownloadIsOpenedDeletedDownloadedAgainAndRemoved() throws Exception {
		File file = finishedDownload("notes.txt");
		Activity activity = Robolectric.buildActivity(ManageDownloadsActivity.class).setup().get();
		ListView list = list(activity);
		// One download gives two rows. Row 0 is the header, whose item is the plain string
		// "COMPLETED", and row 1 is the download, which is why every click below targets position
		// 1.
		assertEquals(2, list.getCount());
		assertEquals("COMPLETED", list.getAdapter().getItem(0));
		assertNotNull(Ui.withText(list.getAdapter().getView(1, null, list), "site.example"));

		// A click on row 1 opens the item menu, and clickItem picks an entry by index. Entry 0
		// here starts an ACTION_VIEW intent on the file's own path.
		list.performItemClick(null, 1, 1);
		Ui.clickItem(0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(file.getPath(), open.getData().getPath());

		// Entry 2 deletes the file from disk. The row itself stays, since the next clicks still
		// use position 1.
		list.performItemClick(null, 1, 1);
		Ui.clickItem(2);
		assertFalse(file.exists());

		// Entry 1 fetches the file again. The service start is recorded on the application, not on
		// the activity.
		list.performItemClick(null, 1, 1);
		Ui.clickItem(1);
		Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), again.getComponent().getClassName());

		// The fourth pick, entry 0 again, removes the entry. The list drops to one row and no
		// FINISHED row is left in the database.
		list.performItemClick(null, 1, 1);
		Ui.clickItem(0);
		assertEquals(1, list.getCount());
		assertTrue(DownloadDatabase.getDownloads(new DownloadDatabase(context), "FINISHED").isEmpty());
	}

	@Test
	public void aRunningDownloadIsCancelledFromTheListOrItsNotification() throws Exception {
		// A finished row is seeded as well, yet the running download must still come first, under
		// the "DOWNLOADING" header.
		finishedDownload("old.txt");
		// The "?hold" URL keeps the download in progress while the list opens and while it is
		// cancelled.
		Downloader running = new Downloader(DownloaderTest.NOTES + "?hold", new File(dir, "slow.txt").getPath())
				.showStatusbarNotifications(context);
		running.download();
		// The list reads the current DownloadInfo, so opening it before the download has started
		// could miss the row.
		Ui.waitFor(() -> running.getCurrentDownloadInfo() != null && running.isDownloading());
		Activity activity = Robolectric.buildActivity(ManageDownloadsActivity.class).setup().get();
		ListView list = list(activity);
		assertEquals("DOWNLOADING", list.getAdapter().getItem(0));
		// Clicking the running row asks for confirmation. "Yes" cancels the download: the
		// Downloader leaves getDownloaders and its file is not left on disk.
		list.performItemClick(null, 1, 1);
		Ui.click(Ui.dialogView(), "Yes");
		Ui.waitFor(() -> Downloader.getDownloaders().isEmpty());
		assertFalse(new File(dir, "slow.txt").exists());

		Downloader second = new Downloader(DownloaderTest.NOTES + "?hold", new File(dir, "slow2.txt").getPath())
				.showStatusbarNotifications(context);
		second.download();
		Ui.waitFor(() -> second.getCurrentDownloadInfo() != null && second.isDownloading());
		// The intent identifies the download only by its ongoing notification id, as a tap on the
		// notification would.
		Intent cancel = new Intent(context, CancelDownloadActivity.class)
				.putExtra(Downloader.Extras.NOTIFICATION_ID, second.getOngoingNotificationId());
		Activity asking = Robolectric.buildActivity(CancelDownloadActivity.class, cancel).setup().get();
		String name = second.getCurrentDownloadInfo().getName();
		// The question shown quotes the name taken from the download's current DownloadInfo.
		assertTrue(Ui.withText(Ui.dialogView(), "Cancel the download of " + name + "?") != null);
		Ui.click(Ui.dialogView(), "Yes");
		assertTrue(asking.isFinishing());
		Ui.waitFor(() -> Downloader.getDownloaders().isEmpty());
		assertFalse(new File(dir, "slow2.txt").exists());
	}

	@Test
	public void anUnknownNotificationShowsTheToastAndTheList() {
		// When no Downloader holds this id, the activity shows the toast, starts
		// ManageDownloadsActivity instead and finishes itself.
		Intent cancel = new Intent(context, CancelDownloadActivity.class)
				.putExtra(Downloader.Extras.NOTIFICATION_ID, 12345);
		Activity activity = Robolectric.buildActivity(CancelDownloadActivity.class, cancel).setup().get();
		assertEquals("This download no longer exists", ShadowToast.getTextOfLatestToast());
		assertEquals(ManageDownloadsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
