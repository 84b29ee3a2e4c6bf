package com.valdaza.apps.quickaction;

import android.graphics.drawable.Drawable;

/**
 * One titled, iconed entry of a {@link QuickAction}.
 */
public class ActionItem {

	/**
	 * Both may stay null; the popup then shows an empty title or no icon.
	 */
	private String mTitle;
	private Drawable mIcon;

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public Drawable getIcon() {
		return mIcon;
	}
}
