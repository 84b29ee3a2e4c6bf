/*
 * Drives EasyDialog through its Builder inside a Robolectric activity and checks what reaches the
 * listeners it was given: multi-choice toggles, item and button clicks, text watcher calls,
 * non-cancelable behaviour and progress views. Each test records listener calls as strings in the
 * shared heard list and compares that list with the expected sequence, so the order in which
 * strings are added matters. JUnit makes a new test instance for each test method, so every test
 * gets its own activity and an empty list.
 */
package com.valdaza.apps.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.widget.EditText;

import com.valdaza.Ui;
import com.valdaza.apps.dialogs.EasyDialog.ListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EasyDialogTest {

	/**
	 * Built and set up for each test instance, so every dialog has a live activity window to
	 * attach to.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> heard = new ArrayList<String>();

	@Test
	public void multiChoiceFlipsTheItemAndReportsItsNewState() {
		// Item a starts checked and b unchecked, so one click on each should invert both: a to
		// false and b to true.
		List<ListItem> items = Arrays.asList(new ListItem("a", true), new ListItem("b", false));
		new EasyDialog.Builder(activity).setMultiChoiceItems(items,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						heard.add(which + "=" + isChecked);
					}
				}).show();
		Ui.clickItem(0);
		Ui.clickItem(1);
		// The listener receives the state after the flip, and the ListItem objects themselves are
		// updated too, as the next two assertions check.
		assertEquals(Arrays.asList("0=false", "1=true"), heard);
		assertFalse(items.get(0).checked);
		assertTrue(items.get(1).checked);
	}

	@Test
	public void itemsHandBackTheirPositionAndButtonsLeaveDismissingToTheListener() {
		EasyDialog dialog = new EasyDialog.Builder(activity)
				.setItems(new String[] { "first", "second" }, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						// getListItem(1) must give "second", so the position passed to the
						// listener indexes the array given to setItems.
						heard.add(((EasyDialog) d).getListItem(which).label);
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						heard.add("ok " + which);
					}
				}).show();
		Ui.clickItem(1);
		Ui.click(Ui.dialogView(), "OK");
		assertEquals(Arrays.asList("second", "ok " + DialogInterface.BUTTON_POSITIVE), heard);
		// The OK button only calls its listener with BUTTON_POSITIVE and leaves dismissing to it;
		// this listener does not dismiss, so the dialog is still up.
		assertTrue(dialog.isShowing());
	}

	@Test
	public void editTextWatcherHearsTheGivenTextThenWhatIsTyped() {
		new EasyDialog.Builder(activity).setEditText("given", "hint", new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				heard.add(s.toString());
			}

			public void afterTextChanged(Editable s) {
			}
		}).show();
		EditText editText = Ui.find(Ui.dialogView(), EditText.class);
		assertEquals("given", editText.getText().toString());
		// The initial text from setEditText already fires onTextChanged, so the watcher hears
		// "given" before "typed".
		editText.setText("typed");
		assertEquals(Arrays.asList("given", "typed"), heard);
	}

	@Test
	public void notCancelableStaysUpOnBackAndTouchOutside() {
		EasyDialog dialog = new EasyDialog.Builder(activity).setMessage("busy").setCancelable(false).show();
		dialog.onBackPressed();
		// ACTION_OUTSIDE with zero times and coordinates stands for a tap outside the window; with
		// setCancelable(false), neither this nor back may dismiss.
		dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertTrue(dialog.isShowing());
	}

	@Test
	public void progressFollowsTheBuilderAndItsRebuild() {
		// Both indeterminate setters are applied, and the horizontal one has to make the
		// horizontal bar indeterminate at first.
		EasyDialog dialog = new EasyDialog.Builder(activity).setIndeterminateProgress("name")
				.setIndeterminateHorizontalProgress("Connecting...").create();
		assertTrue(dialog.getHorizontalProgress().isIndeterminate());
		// Changing the builder alone changes nothing on screen; rebuild applies the determinate
		// settings and drops the "Connecting..." text, as the last assertion checks.
		dialog.getBuilder().setHorizontalProgress(100, 0, "left");
		dialog.rebuild();
		dialog.updateProgress(100, 40, "1 min");
		dialog.incrementProgress();
		assertFalse(dialog.getHorizontalProgress().isIndeterminate());
		// updateProgress sets 40 of 100 and incrementProgress adds one, giving 41.
		assertEquals(41, dialog.getHorizontalProgress().getProgress());
		assertEquals("name", dialog.getIndeterminateProgressText().getText().toString());
		assertNull(Ui.withText(dialog.getWindow().getDecorView(), "Connecting..."));
	}
}
