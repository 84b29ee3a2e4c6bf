/*
 * Wraps a Context and a root ViewGroup so view helpers can reach resources, system services, menus
 * and action bars without being an Activity themselves. Most resource and service getters go
 * through getActivity().getApplicationContext(), so they need mContext to be an Activity, while
 * findViewById searches only the stored root. The Sherlock getters return null when the context is
 * not the matching ActionBarSherlock activity type. The menu and action bar helpers try
 * SherlockActivity first, then SherlockFragmentActivity. The static dp/px converters scale by
 * densityDpi over 160.
 */
package com.valdaza.apps.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuInflater;

import java.io.File;

public class AndroidView {

	/**
	 * Created when the class is initialized, so it posts to the looper of the thread that first
	 * loads AndroidView; every instance shares it through getHandler.
	 */
	protected final static Handler sHandler = new Handler();

	protected Context mContext;
	protected ViewGroup mRootView;

	/**
	 * Uses the top of the activity's window hierarchy as root, so findViewById can reach any view
	 * in the window, not only those in the content layout.
	 */
	public AndroidView(Activity activity) {
		this(activity, getRootView(activity));
	}

	public AndroidView(Context context, ViewGroup rootView) {
		mContext = context;
		mRootView = rootView;
	}

	public Context getContext() {
		return mContext;
	}

	public ViewGroup getRootView() {
		return mRootView;
	}

	public static Handler getHandler() {
		return sHandler;
	}

	public void startActivity(Intent i) {
		getContext().startActivity(i);
	}

	public View findViewById(int resId) {
		return getRootView().findViewById(resId);
	}

	/**
	 * Unchecked cast: mContext must be an Activity or a ClassCastException is thrown, and every
	 * getter below that goes through getApplicationContext or getBaseContext inherits this
	 * precondition.
	 */
	public Activity getActivity() {
		return (Activity) mContext;
	}

	public SherlockActivity getSherlockActivity() {
		return mContext instanceof SherlockActivity ? (SherlockActivity) mContext
				: null;
	}

	public SherlockFragmentActivity getSherlockFragmentActivity() {
		return mContext instanceof SherlockFragmentActivity ? (SherlockFragmentActivity) mContext
				: null;
	}

	public Context getApplicationContext() {
		return getActivity().getApplicationContext();
	}

	public Context getBaseContext() {
		return getActivity().getBaseContext();
	}

	public Resources getResources() {
		return getApplicationContext().getResources();
	}

	public int getColor(int colorId) {
		return getResources().getColor(colorId);
	}

	public String getString(int resId) {
		return getApplicationContext().getString(resId);
	}

	public String getString(int resId, Object... formatArgs) {
		return getApplicationContext().getString(resId, formatArgs);
	}

	public Drawable getDrawable(int resId) {
		return getResources().getDrawable(resId);
	}

	public AssetManager getAssets() {
		return getApplicationContext().getAssets();
	}

	public File getFilesDir() {
		return getApplicationContext().getFilesDir();
	}

	public PackageManager getPackageManager() {
		return getApplicationContext().getPackageManager();
	}

	public ActivityManager getActivityManager() {
		return (ActivityManager) getApplicationContext().getSystemService(
				Context.ACTIVITY_SERVICE);
	}

	/**
	 * Returns null when the context is neither a SherlockActivity nor a SherlockFragmentActivity.
	 */
	public MenuInflater getSupportMenuInflater() {
		MenuInflater inflater = null;
		SherlockActivity a = getSherlockActivity();
		if (a != null) {
			inflater = a.getSupportMenuInflater();
		} else {
			SherlockFragmentActivity f = getSherlockFragmentActivity();
			if (f != null) {
				inflater = f.getSupportMenuInflater();
			}
		}
		return inflater;
	}
	
	public android.view.MenuInflater getMenuInflater() {
		android.view.MenuInflater inflater = null;
		Activity a = getActivity();
		if (a != null) {
			inflater = a.getMenuInflater();
		}
		return inflater;
	}

	public ActionBar getSupportActionBar() {
		ActionBar actionBar = null;
		SherlockActivity a = getSherlockActivity();
		if (a != null) {
			actionBar = a.getSupportActionBar();
		} else {
			SherlockFragmentActivity f = getSherlockFragmentActivity();
			if (f != null) {
				actionBar = f.getSupportActionBar();
			}
		}
		return actionBar;
	}

	@TargetApi(11)
	public android.app.ActionBar getActionBar() {
		android.app.ActionBar actionBar = null;
		Activity a = getActivity();
		if (a != null) {
			actionBar = a.getActionBar();
		}
		return actionBar;
	}

	/**
	 * Tries SherlockActivity, then SherlockFragmentActivity, then a plain Activity on Honeycomb
	 * (API 11) or later. It returns false when none of these applies, so callers can tell whether
	 * the menu will be rebuilt.
	 */
	public boolean invalidateOptionsMenu() {
		boolean success = false;
		SherlockActivity a = getSherlockActivity();
		if (a != null) {
			a.invalidateOptionsMenu();
			success = true;
		} else {
			SherlockFragmentActivity f = getSherlockFragmentActivity();
			if (f != null) {
				f.invalidateOptionsMenu();
				success = true;
			} else {
				Activity b = mContext instanceof Activity ? getActivity() : null;
				if (b != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					b.invalidateOptionsMenu();
					success = true;
				}
			}
		}
		return success;
	}

	/**
	 * The int cast truncates toward zero: at 240 dpi, 7 dp gives 10.5 px and this returns 10.
	 */
	public int convertDpToPx(float dp) {
		return (int) convertDpToPixel(dp, getContext());
	}

	public int convertPxToDp(float px) {
		return (int) convertPixelsToDp(px, getContext());
	}

	public static int convertDpToPx(Context context, float dp) {
		return (int) convertDpToPixel(dp, context);
	}

	public static int convertPxToDp(Context context, float px) {
		return (int) convertPixelsToDp(px, context);
	}

	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 160 dpi is the baseline where one dp equals one pixel; at 480 dpi the factor is 3, so 10
		// dp becomes 30 px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Inverse of convertDpToPixel: at 480 dpi, 30 px becomes 10 dp.
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	/**
	 * findViewById returns the content frame, and getRootView climbs from it to the top view of
	 * the window, which is cast to ViewGroup.
	 */
	public static ViewGroup getRootView(Activity activity) {
		return (ViewGroup) activity.findViewById(android.R.id.content)
				.getRootView();
	}

}
