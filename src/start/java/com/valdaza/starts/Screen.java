package com.valdaza.starts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import stubs.FileServer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of a start: lets the program's looper and threads run, prints the texts on
 * screen and writes a PNG of each window under target/screens/.
 */
public final class Screen {

	private Screen() {
	}

	/**
	 * Readies the Ad Blocker's world: the server stand-in runs, the hosts file is
	 * target/hosts/hosts and StatFs knows the disk it is on.
	 */
	public static File prepareAdBlocker(Context context) throws Exception {
		FileServer.start();
		File hosts = new File("target/hosts/hosts").getAbsoluteFile();
		registerDisk(hosts.getParentFile());
		// commit rather than apply, so the path is stored before this returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("adblocker_hosts_path", hosts.getPath()).commit();
		return hosts;
	}

	/**
	 * Readies downloads into dir: the server stand-in runs, the external storage is mounted and
	 * StatFs knows the disk.
	 */
	public static File prepareDownloads(File dir) throws Exception {
		FileServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		registerDisk(dir);
		return dir;
	}

	/** Registers this machine's real free space, which StatFs under Robolectric does not know. */
	public static void registerDisk(File dir) {
		dir.mkdirs();
		// Counted in 4096-byte blocks and capped at Integer.MAX_VALUE: a 500 GB disk gives about
		// 122 million blocks.
		int blocks = (int) Math.min(Integer.MAX_VALUE, dir.getTotalSpace() / 4096);
		int free = (int) Math.min(Integer.MAX_VALUE, dir.getUsableSpace() / 4096);
		// Free and available blocks both get the usable count.
		ShadowStatFs.registerStats(dir, blocks, free, free);
	}

	/** Runs the main looper for a while, so that worker threads can post their results. */
	public static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// A do-while, so the looper is idled at least once even for 0 ms.
		do {
			ShadowLooper.idleMainLooper();
			// The sleep gives other threads time to run between idles.
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		// A last idle runs whatever the threads posted during the final sleep.
		ShadowLooper.idleMainLooper();
	}

	/** Prints the activity's texts and those of its latest dialog, and saves both as PNGs. */
	public static void show(Activity activity, String name) throws Exception {
		System.out.println("== " + name + ": " + activity.getTitle());
		View root = activity.getWindow().getDecorView();
		print(root);
		save(root, name);
		// Only the latest dialog; an earlier one still showing is not printed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== " + name + ": dialog");
			View dialogRoot = dialog.getWindow().getDecorView();
			print(dialogRoot);
			save(dialogRoot, name + "-dialog");
		}
	}

	private static void print(View view) {
		// A view that is not visible is skipped with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}

	private static void save(View view, String name) throws Exception {
		// createBitmap refuses a zero size, so a view that was never laid out gives no PNG.
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// White underneath, so transparent parts of the window show white in the PNG.
		canvas.drawColor(Color.WHITE);
		view.draw(canvas);
		File file = new File("target/screens", name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   -> " + file);
	}
}
