/*
 * Robolectric tests, in native graphics mode, of view and utility helpers. They cover asset fonts,
 * ImageHelper's grayscale and icon resizing, BaseListView's progress, list and grid states, and
 * drawing PieChart and RoundListView into bitmaps. They also check Util's toasts posted from
 * another thread, number rounding, the version name, the .nomedia marker and Prefs. Native mode
 * makes pixels read back from a bitmap the ones actually drawn, which the grayscale and pie chart
 * checks depend on.
 */
package com.valdaza.apps.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valdaza.apps.ad.blocker.R;
import com.valdaza.apps.ad.blocker.activities.AdListsActivity;
import com.valdaza.apps.ui.helper.ImageHelper;
import com.valdaza.apps.util.main.Prefs;
import com.valdaza.apps.util.main.Util;
import com.valdaza.apps.util.ui.Font;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiHelpersTest {

	/**
	 * JUnit builds a new test object for each test method, so every test gets its own plain
	 * activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void fontsLoadFromTheAssets() {
		Typeface regular = Font.getRobotoRegular(activity.getAssets());
		assertNotSame(Typeface.DEFAULT, regular);
		assertNotSame(Typeface.DEFAULT, Font.getRobotoLight(activity.getAssets()));
		// An asset name that cannot be loaded gives back the Typeface.DEFAULT instance itself,
		// which assertSame checks by identity.
		assertSame(Typeface.DEFAULT, Font.getFont(activity.getAssets(), "Missing.ttf"));
		TextView text = new TextView(activity);
		// A null third argument is accepted, and the typeface is still set on the view.
		Font.setTypeface(regular, text, null);
		assertSame(regular, text.getTypeface());
	}

	@Test
	public void imagesTurnGrayAndIconsTakeTheAppIconSize() {
		Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		// The source is a 4x4 bitmap filled red. Any gray pixel must have equal red, green and
		// blue channels. The source pixel staying red shows that the result is a new bitmap and
		// the input is left unchanged.
		int gray = ImageHelper.toGrayscale(red).getPixel(1, 1);
		assertEquals(Color.red(gray), Color.green(gray));
		assertEquals(Color.green(gray), Color.blue(gray));
		assertEquals(Color.RED, red.getPixel(1, 1));
		Drawable icon = activity.getResources().getDrawable(R.drawable.tb_add);
		// After resizing, the drawable's intrinsic width equals the size getAppIconSize reports
		// for these resources.
		Drawable resized = ImageHelper.resizeAppIcon(activity.getResources(), icon);
		assertEquals(ImageHelper.getAppIconSize(activity.getResources()), resized.getIntrinsicWidth());
		// drawableToBitmap gives null for a ColorDrawable, while the two-argument toGrayscale
		// still returns a BitmapDrawable for a resource icon.
		assertNull(ImageHelper.drawableToBitmap(new android.graphics.drawable.ColorDrawable(Color.RED)));
		assertTrue(ImageHelper.toGrayscale(activity.getResources(), icon) instanceof BitmapDrawable);
	}

	@Test
	public void baseListViewShowsProgressEmptyListOrGrid() {
		// The view is built inside an AdListsActivity, and getSherlockActivity must later hand
		// back that same activity.
		Activity lists = Robolectric.buildActivity(AdListsActivity.class).setup().get();
		BaseListView view = new BaseListView(lists);
		view.showProgress();
		assertTrue(view.isShowingProgress());
		// While progress shows, the empty-list text reads "Loading…".
		assertEquals("Loading…", ((TextView) view.findViewById(R.id.listview_emptytext)).getText().toString());
		view.hideProgress();
		assertFalse(view.isShowingProgress());
		// Grid style makes the grid visible and sets the list to GONE, not INVISIBLE. The grid
		// then counts as the visible list until hideList.
		view.setListStyle(BaseListView.ListStyle.GridView);
		assertEquals(View.VISIBLE, view.findViewById(R.id.gridview).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.listview).getVisibility());
		assertTrue(view.isListVisible());
		view.hideList();
		assertFalse(view.isListVisible());
		assertEquals(lists.getString(R.string.preferences), view.getString(R.string.preferences));
		assertSame(lists, view.getSherlockActivity());
	}

	@Test
	public void pieChartAndRoundListDraw() {
		PieChart chart = new PieChart(activity);
		// The chart covers the whole 40 by 40 bitmap. Two items of weight 1 against a total of 2
		// each take half of it.
		chart.setGeometry(40, 40, 0, 0, 0, 0);
		chart.setSkinParams(Color.WHITE);
		chart.setData(Arrays.asList(new PieChart.PieChartItem(1, Color.RED),
				new PieChart.PieChartItem(1, Color.BLUE)), 2);
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(bitmap));
		// With red given first and blue second, blue ends up at the upper-left sample point and
		// red at the lower-right. getColorValue(5) also gives blue.
		assertEquals(Color.BLUE, bitmap.getPixel(10, 10));
		assertEquals(Color.RED, bitmap.getPixel(30, 30));
		assertEquals(Color.BLUE, chart.getColorValue(5));

		RoundListView list = new RoundListView(activity);
		list.setRoundingRadiusX(20);
		list.setRoundingRadiusY(20);
		// The round list is measured and laid out at exactly 40 by 40 with a radius of 20 on both
		// axes. The test then only requires that draw completes without throwing.
		list.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 40, 40);
		Canvas canvas = new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
		list.draw(canvas);
	}

	@Test
	public void toastsFromAnotherThreadArePostedAndUtilHelpers() throws Exception {
		Handler main = new Handler(Looper.getMainLooper());
		// Called on the main thread, the toast shows at once.
		Util.showShortToast(main, activity, "here");
		assertEquals("here", ShadowToast.getTextOfLatestToast());
		Thread worker = new Thread() {
			public void run() {
				// The worker gets its own Looper before the call. The check after join shows that
				// its toast is not shown yet, so it waits on the main handler's queue.
				Looper.prepare();
				Util.showShortToast(main, activity, "from worker");
			}
		};
		worker.start();
		worker.join();
		assertEquals("here", ShadowToast.getTextOfLatestToast());
		// Running the main looper's queued tasks shows the posted toast.
		ShadowLooper.idleMainLooper();
		assertEquals("from worker", ShadowToast.getTextOfLatestToast());

		// Rounding examples: 1234 gives "1.2k", 15300 gives "15k" with no decimal at two digits,
		// and 2500000 gives "2.5m".
		assertEquals("1.2k", Util.roundNumber(1234));
		assertEquals("15k", Util.roundNumber(15300));
		assertEquals("2.5m", Util.roundNumber(2500000));
		assertEquals("1.0", Util.getVersionName(activity));
		File dir = Files.createTempDirectory("media").toFile();
		// create returns true, and an empty ".nomedia" file then exists in the folder.
		assertTrue(Util.NoMedia.create(dir));
		assertTrue(new File(dir, ".nomedia").exists());

		Prefs prefs = new Prefs(activity);
		// Toggling a key that is not stored, with default false, leaves it true.
		prefs.toggleBoolean("flag", false);
		assertTrue(prefs.getBoolean("flag", false));
		prefs.setInt("count", 3);
		assertEquals(3, prefs.getInt("count", 0));
	}
}
