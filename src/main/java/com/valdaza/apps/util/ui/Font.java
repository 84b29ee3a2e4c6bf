/*
 * Loads typefaces from the fonts/ asset folder. If that fails, it tries a file of the same name
 * under /system/fonts, then falls back to Typeface.DEFAULT. Three Roboto faces are cached in
 * static fields the first time they are requested. The setTypeface overloads turn an asset name
 * into a font, or resource ids into views, and all of them end in the varargs View version, which
 * applies the face.
 */
package com.valdaza.apps.util.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;

public class Font {

	public static final String FONT_ASSETS_DIRECTORY = "fonts/";

	public static final String ROBOTO_LIGHT = "Roboto-Light.ttf";
	public static final String ROBOTO_REGULAR = "Roboto-Regular.ttf";
	public static final String ROBOTO_THIN = "Roboto-Thin.ttf";

	/**
	 * Each is filled once per process; later calls reuse the cached face no matter which
	 * AssetManager they pass.
	 */
	private static Typeface sRobotoLight, sRobotoRegular, sRobotoThin;

	public static Typeface getRobotoLight(AssetManager mgr) {
		if (sRobotoLight == null) {
			sRobotoLight = Font.getFont(mgr, ROBOTO_LIGHT);
		}
		return sRobotoLight;
	}

	public static Typeface getRobotoRegular(AssetManager mgr) {
		if (sRobotoRegular == null) {
			sRobotoRegular = Font.getFont(mgr, ROBOTO_REGULAR);
		}
		return sRobotoRegular;
	}

	public static Typeface getRobotoThin(AssetManager mgr) {
		if (sRobotoThin == null) {
			sRobotoThin = Font.getFont(mgr, ROBOTO_THIN);
		}
		return sRobotoThin;
	}

	public static Typeface getFont(AssetManager mgr, String filename) {
		Typeface tf = Typeface.DEFAULT;
		try {
			// A missing or unreadable asset makes createFromAsset throw, which starts the
			// system-font lookup.
			tf = Typeface.createFromAsset(mgr, FONT_ASSETS_DIRECTORY + filename);
		} catch (Exception e) {
			tf = getSystemFont(filename);
		}
		return tf;
	}

	public static Typeface getSystemFont(String filename) {
		File systemFont = new File("/system/fonts", filename);
		Typeface tf = Typeface.DEFAULT;
		// The system file is tried only when it exists and is readable. Any failure keeps the
		// default face.
		if (systemFont.exists() && systemFont.canRead()) {
			try {
				tf = Typeface.createFromFile(systemFont);
			} catch (Exception e) {
			}
		}
		return tf;
	}

	public static void setTypeface(Context context, String asset, View... views) {
		Typeface typeface = Font.getFont(context.getAssets(), asset);
		Font.setTypeface(typeface, views);
	}

	public static void setTypeface(AssetManager am, String asset, View... views) {
		Typeface typeface = Font.getFont(am, asset);
		Font.setTypeface(typeface, views);
	}

	public static void setTypeface(Activity activity, Typeface typeface, int... resIds) {
		// Searches from the window's root view so ids anywhere in the hierarchy are found.
		ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();
		Font.setTypeface(rootView, typeface, resIds);
	}

	public static void setTypeface(ViewGroup rootView, Typeface typeface, int... resIds) {
		View[] views = new View[resIds.length];
		for (int i = 0; i < resIds.length; i++) {
			// Ids that are not found give null entries, which the varargs overload skips.
			views[i] = rootView.findViewById(resIds[i]);
		}
		Font.setTypeface(typeface, views);
	}

	public static void setTypeface(Typeface typeface, View... views) {
		// A null typeface leaves every view unchanged.
		if (typeface != null) {
			for (View view : views) {
				if (view == null) {
					continue;
				}
				try {
					// Each listed widget class extends TextView, so the first test matches all of
					// them. Views that are not TextViews keep their font.
					if (view instanceof TextView) {
						((TextView) view).setTypeface(typeface);
					} else if (view instanceof Button) {
						((Button) view).setTypeface(typeface);
					} else if (view instanceof EditText) {
						((EditText) view).setTypeface(typeface);
					} else if (view instanceof RadioButton) {
						((RadioButton) view).setTypeface(typeface);
					} else if (view instanceof CheckBox) {
						((CheckBox) view).setTypeface(typeface);
					} else if (view instanceof AutoCompleteTextView) {
						((AutoCompleteTextView) view).setTypeface(typeface);
					} else if (view instanceof ToggleButton) {
						((ToggleButton) view).setTypeface(typeface);
					}
				} catch (RuntimeException e) {
				} catch (Exception e) {
				}
			}
		}

	}

}
