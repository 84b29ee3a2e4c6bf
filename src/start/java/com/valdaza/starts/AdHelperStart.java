package com.valdaza.starts;

import android.app.Activity;
import android.widget.LinearLayout;

import com.valdaza.adhelper.Ad;
import com.valdaza.apps.ad.blocker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.FileServer;

/**
 * Example of the ad helper: an activity shows the ad that the ad server stand-in's JSON sets
 * for this package, an in-app banner, and its one-time popup.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdHelperStart {

	@Test
	public void start() throws Exception {
		// The server must run before loadAdFromJSON fetches from it.
		FileServer.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout layout = new LinearLayout(activity);
		activity.setContentView(layout);
		new Ad(activity, layout, R.drawable.block).loadAdFromJSON();
		// Lets the fetch finish and the banner be added to the layout.
		Screen.settle(1000);
		// the popup follows a second later
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Saved after the clock has moved on, so the popup is saved as the dialog.
		Screen.show(activity, "ad");
	}
}
