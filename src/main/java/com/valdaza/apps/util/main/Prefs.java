/*
 * Wraps one SharedPreferences store with typed getters and setters for boolean, String and int
 * values. Each setter opens its own editor, puts a single key and commits it before returning, so
 * back-to-back calls make separate writes. toggleBoolean reads a value and then makes one of those
 * writes.
 */
package com.valdaza.apps.util.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

public class Prefs {
	
	protected SharedPreferences mSharedPrefs;
	
	public Prefs (Context context) {
		// Uses the default preferences file of the given context.
		this(PreferenceManager.getDefaultSharedPreferences(context));
	}
	
	public Prefs (SharedPreferences sharedPreferences) {
		mSharedPrefs = sharedPreferences;
	}
	
	public SharedPreferences getSharedPreferences() {
		return mSharedPrefs;
	}
	
	public void setBoolean(final String key, final boolean val) {
		Editor e = mSharedPrefs.edit();
		e.putBoolean(key, val);
		e.commit();
	}
	
	public boolean getBoolean(final String key, final boolean defValue) {
		return mSharedPrefs.getBoolean(key, defValue);
	}
	
	public void setString(final String key, final String val) {
		Editor e = mSharedPrefs.edit();
		e.putString(key, val);
		e.commit();
	}
	
	public String getString(final String key, final String defValue) {
		return mSharedPrefs.getString(key, defValue);
	}
	
	public void setInt(final String key, final int val) {
		Editor e = mSharedPrefs.edit();
		e.putInt(key, val);
		e.commit();
	}
	
	public int getInt(final String key, final int defValue) {
		return mSharedPrefs.getInt(key, defValue);
	}
	
	public void toggleBoolean(final String key, final boolean defValue) {
		// An absent key reads as defValue, so with defValue false the first toggle stores true.
		boolean val = getBoolean(key, defValue);
		val = !val;
		setBoolean(key, val);
	}
	
}
