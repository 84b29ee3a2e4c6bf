/*
 * Readies the local file server, the hosts path preference and disk stats, starts the Ad Blocker
 * activity, lets worker threads run for 1.5 s, then prints and saves its screen as adblocker.
 */
package com.valdaza.starts;

import com.valdaza.apps.ad.blocker.activities.AdBlockerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Starts the Ad Blocker with the server stand-in running: its hosts page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdBlockerStart {

	@Test
	public void start() throws Exception {
		Screen.prepareAdBlocker(RuntimeEnvironment.getApplication());
		AdBlockerActivity activity = Robolectric.buildActivity(AdBlockerActivity.class).setup().get();
		Screen.settle(1500);
		Screen.show(activity, "adblocker");
	}
}
