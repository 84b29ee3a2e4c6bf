/*
 * Drives Robolectric views as a user would: depth-first searches over view trees find views by
 * type or by exact text, and the click, menu, long-press, preference and dialog-row helpers each
 * idle the main looper once afterwards so posted work runs. waitFor polls a condition while idling
 * the looper, and the device-log helpers read and delete files under target/device.
 */
package com.valdaza;

import android.app.Activity;
import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the tests do as a person would: find views, click them, read the device's log. */
public final class Ui {

	/**
	 * Read line by line by deviceLog; when the file is missing the log is an empty list.
	 */
	public static final File DEVICE_LOG = new File("target/device/log");
	public static final File DEVICE_REFUSES = new File("target/device/refuse");

	private Ui() {
	}

	public static <T extends View> T find(View root, Class<T> type) {
		// Visibility is checked only on the match itself and children of a hidden group are still
		// searched, so a view inside a hidden parent can be found; the first match in depth-first
		// order wins.
		if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the visible, clickable view showing exactly this text. */
	public static void click(View root, String text) {
		View view = withText(root, text, true);
		if (view == null) {
			throw new AssertionError("No view shows \"" + text + "\"");
		}
		view.performClick();
		// Idles the main looper so that work the click posted has run before the test checks.
		ShadowLooper.idleMainLooper();
	}

	public static View withText(View root, String text) {
		return withText(root, text, false);
	}

	private static View withText(View root, String text, boolean clickable) {
		// Unlike find, a hidden view hides its whole subtree here.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		// The whole text must match, so "Save" does not match "Save as".
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())
				&& (!clickable || root.isClickable())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = withText(group.getChildAt(i), text, clickable);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Lets the main looper and worker threads run until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Ten seconds in all; the condition is checked before each idle, and the looper is idled
		// once more after it holds.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting");
			}
			ShadowLooper.idleMainLooper();
			// The sleep gives worker threads time to post their results to the looper.
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Picks an item of the activity's options menu, as a tap on it does. */
	public static void menu(Activity activity, int itemId) {
		// Goes through the options panel with this item id, as choosing the item from the menu
		// does.
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0);
		ShadowLooper.idleMainLooper();
	}

	/** Long-presses row {@code position} of the list. */
	public static void longPress(ListView list, int position) {
		// The row view is built fresh by the adapter rather than taken from the list, so the row
		// need not be laid out.
		list.getOnItemLongClickListener().onItemLongClick(list,
				list.getAdapter().getView(position, null, list), position, position);
		ShadowLooper.idleMainLooper();
	}

	/** Taps a preference of the screen, as a person does. */
	public static void clickPreference(PreferenceActivity activity, String key) throws Exception {
		// Preference.performClick(PreferenceScreen) is not public, so reflection reaches it; it
		// runs the same click path as a tap.
		Method performClick = Preference.class.getDeclaredMethod("performClick", PreferenceScreen.class);
		performClick.setAccessible(true);
		performClick.invoke(activity.findPreference(key), activity.getPreferenceScreen());
		ShadowLooper.idleMainLooper();
	}

	public static Dialog dialog() {
		// Null when no dialog has been shown, in which case dialogView and clickItem fail with a
		// NullPointerException.
		return ShadowDialog.getLatestDialog();
	}

	public static View dialogView() {
		return dialog().getWindow().getDecorView();
	}

	/** Clicks row {@code position} of the latest dialog's list. */
	public static void clickItem(int position) {
		ListView list = find(dialogView(), ListView.class);
		// Fails with a NullPointerException when the latest dialog holds no visible ListView.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		ShadowLooper.idleMainLooper();
	}

	public static List<String> deviceLog() throws Exception {
		return DEVICE_LOG.exists() ? Files.readAllLines(DEVICE_LOG.toPath()) : new ArrayList<String>();
	}

	public static void clearDeviceLog() {
		DEVICE_LOG.delete();
		// The refuse file is deleted as well, so no file from an earlier test remains.
		DEVICE_REFUSES.delete();
	}
}
