/*
 * Drives the hosts list editor through its options menu and dialogs, and each test starts from an
 * emptied AdDatabase. One test covers validating, toggling, editing and deleting a single entry.
 * The other combines blacklist, redirect and whitelist entries, applies them to the hosts file
 * returned by Screen.prepareAdBlocker, and round-trips the database through export, delete-all and
 * import.
 */
package com.valdaza.apps.ad.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.valdaza.Ui;
import com.valdaza.apps.ad.blocker.activities.AdListsActivity;
import com.valdaza.apps.ad.blocker.data.AdLists;
import com.valdaza.apps.ad.blocker.util.AdDatabase;
import com.valdaza.apps.ad.blocker.util.Consts;
import com.valdaza.apps.dialogs.EasyDialog.ListItem;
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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdListsTest {

	/**
	 * Item ids passed to Ui.menu to pick entries from the screen's options menu.
	 */
	private static final int MENU_ADD = 1;
	private static final int MENU_IMPORT = 2;
	private static final int MENU_EXPORT = 3;
	private static final int MENU_DELETE_ALL = 4;
	private static final int MENU_APPLY_NOW = 5;

	private final Context context = RuntimeEnvironment.getApplication();
	private File hosts;
	private Activity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// The returned file is the hosts file that apply writes to; the second test seeds and
		// reads it.
		hosts = Screen.prepareAdBlocker(context);
		AdDatabase db = new AdDatabase(context);
		db.open(false);
		// Rows left over from an earlier test would shift positions and counts, so the database is
		// wiped before the activity is built and loads it.
		db.deleteAll();
		db.close();
		activity = Robolectric.buildActivity(AdListsActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.listview);
	}

	/**
	 * Adapter items are ListItem values: label holds the hostname and checked holds the entry's
	 * on/off state.
	 */
	private ListItem row(int position) {
		return (ListItem) list.getAdapter().getItem(position);
	}

	/**
	 * Opens the add dialog and submits one hostname. If the value is refused, a message dialog
	 * stays open and the caller must dismiss it.
	 */
	private void add(String hostname) {
		Ui.menu(activity, MENU_ADD);
		View add = Ui.dialogView();
		Ui.find(add, EditText.class).setText(hostname);
		Ui.click(add, "Add");
	}

	@Test
	public void addRefusesBadEntriesThenTogglesEditsAndDeletes() {
		// A hostname containing a space is refused with a message dialog, and nothing is added.
		add("bad host");
		assertNotNull(Ui.withText(Ui.dialogView(), "Please enter valid values"));
		Ui.click(Ui.dialogView(), "OK");
		add("ads.example");
		assertEquals(1, list.getCount());
		assertEquals("ads.example", row(0).label);
		// New entries start checked. A tap flips the stored flag, which is read back from AdLists
		// rather than from the view.
		assertTrue(row(0).checked);

		list.performItemClick(null, 0, 0);
		assertFalse(AdLists.getAdLists(context).get(0).checked);

		Ui.longPress(list, 0);
		// In the long-press menu, item 0 edits the entry with a field prefilled with its current
		// hostname, and item 1 deletes it.
		Ui.clickItem(0);
		EditText edit = Ui.find(Ui.dialogView(), EditText.class);
		assertEquals("ads.example", edit.getText().toString());
		edit.setText("ads2.example");
		Ui.click(Ui.dialogView(), "Edit");
		assertEquals("ads2.example", AdLists.getAdLists(context).get(0).label);

		Ui.longPress(list, 0);
		Ui.clickItem(1);
		assertTrue(AdLists.getAdLists(context).isEmpty());
		assertEquals("This list is empty",
				((TextView) activity.findViewById(R.id.listview_emptytext)).getText().toString());
	}

	@Test
	public void applyExportDeleteAllAndImport() throws Exception {
		add("black.example");
		((SherlockActivity) activity).getSupportActionBar().setSelectedNavigationItem(2);
		Ui.menu(activity, MENU_ADD);
		View redirect = Ui.dialogView();
		((EditText) redirect.findViewById(R.id.edittext_hostname)).setText("moved.example");
		((EditText) redirect.findViewById(R.id.edittext_ip)).setText("10.1.1.1");
		Ui.click(redirect, "Add");
		assertEquals("moved.example", row(0).label);
		AdDatabase db = new AdDatabase(context);
		db.open(false);
		// The whitelist row is inserted straight into the database, because only the blacklist and
		// redirect dialogs are driven here.
		db.createRow(AdDatabase.WHITELIST, "white.example", "127.0.0.1", 1);
		db.close();

		// The hosts file is seeded with one whitelisted line and one unrelated line. Apply must
		// add both list entries, keep kept.example and drop white.example.
		Files.write(hosts.toPath(), "127.0.0.1 white.example\n127.0.0.1 kept.example\n".getBytes());
		Ui.menu(activity, MENU_APPLY_NOW);
		Ui.waitFor(() -> !Ui.dialog().isShowing());
		String text = new String(Files.readAllBytes(hosts.toPath()));
		// Entries are written as the address, four spaces, then the hostname.
		assertTrue(text.contains("127.0.0.1    black.example"));
		assertTrue(text.contains("10.1.1.1    moved.example"));
		assertTrue(text.contains("kept.example"));
		assertFalse(text.contains("white.example"));

		Ui.menu(activity, MENU_EXPORT);
		Ui.waitFor(() -> "Database exported".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(new File(Consts.Places.HOSTS_ADLISTS_DIRECTORY, "AdBlocker.db").exists());
		Ui.menu(activity, MENU_DELETE_ALL);
		assertEquals(0, list.getCount());
		assertTrue(AdLists.getAdLists(context).isEmpty());
		Ui.menu(activity, MENU_IMPORT);
		Ui.waitFor(() -> "Database imported".equals(ShadowToast.getTextOfLatestToast()));
		List<ListItem> imported = AdLists.getAdLists(context);
		// The import restores all three rows created earlier, and the view is still on the
		// redirect tab, so row 0 is moved.example.
		assertEquals(3, imported.size());
		assertEquals("moved.example", row(0).label);
	}
}
