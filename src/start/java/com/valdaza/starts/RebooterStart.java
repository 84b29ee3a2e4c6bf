/*
 * Starts the Rebooter activity, lets the main looper run for 200 ms so its dialog can appear, then
 * prints and saves the screen as rebooter.
 */
package com.valdaza.starts;

import com.valdaza.rebooter.RebooterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the Rebooter: its options dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RebooterStart {

	@Test
	public void start() throws Exception {
		RebooterActivity activity = Robolectric.buildActivity(RebooterActivity.class).setup().get();
		Screen.settle(200);
		Screen.show(activity, "rebooter");
	}
}
