/*
 * Wraps one SQLite table, lists, whose rows hold a list type (Redirection, White or Black), a URL,
 * an IP and an integer enabled flag of 0 or 1. open() has to run before the other data methods,
 * since they all dereference mDb. open() first repairs the ownership and mode of an existing
 * database file it cannot write, through RootCommands. It then gets a readable or writable
 * database from a new DatabaseHelper. Calling open again closes the previous helper, and close()
 * releases the current one.
 */
package com.valdaza.apps.ad.blocker.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Process;
import android.util.Log;

import com.valdaza.apps.root.RootCommands;

import java.io.File;

public class AdDatabase {

	public static final String DATABASE_NAME = "AdBlocker.db";
	public static final String DATABASE_TABLE = "lists";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which is empty, so the existing
	 * table would be kept unchanged.
	 */
	private static final int DATABASE_VERSION = 1;
	// Fields
	public static final String KEY_ROWID = "_id";
	public static final String KEY_TYPE = "TYPE";
	public static final String KEY_URL = "URL";
	public static final String KEY_IP = "IP";
	public static final String KEY_ENABLED = "ENABLED";
	// Fields and their indices
	public static final String[] KEYS = { KEY_ROWID, KEY_TYPE, KEY_URL, KEY_IP,
			KEY_ENABLED };
	/**
	 * Column positions in KEYS, valid for cursors from fetchAll and fetchItem, which both project
	 * KEYS in this order.
	 */
	public static final int INDEX_ROWID = 0;
	public static final int INDEX_TYPE = 1;
	public static final int INDEX_URL = 2;
	public static final int INDEX_IP = 3;
	public static final int INDEX_ENABLED = 4;
	// Types of lists
	public static final String REDIRECTION = "Redirection";
	public static final String WHITELIST = "White";
	public static final String BLACKLIST = "Black";
	// Enabled values
	public static final int DISABLED = 0;
	/**
	 * Values stored in the ENABLED column; updateEnabledSetting maps true to 1 and false to 0.
	 */
	public static final int ENABLED = 1;

	/**
	 * Set by open and used by every query method; it is null until open runs.
	 */
	private SQLiteDatabase mDb;
	private DatabaseHelper mDbHelper;
	private Context mContext;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs once, when the database file is first created; the autoincrement _id makes
			// SQLite keep the sqlite_sequence row that getLastID reads.
			String CREATE_DATABASE = "create table " + DATABASE_TABLE + "( "
					+ KEY_ROWID + " integer primary key autoincrement, "
					+ KEY_TYPE + " text, " + KEY_URL + " text, " + KEY_IP
					+ " text, " + KEY_ENABLED + " integer" + ");";
			db.execSQL(CREATE_DATABASE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public AdDatabase(Context ctx) {
		mContext = ctx;
	}

	/**
	 * Closes through the helper only if open has run; both fields keep their references
	 * afterwards.
	 */
	public void close() {
		if (mDb != null)
			mDbHelper.close();
	}

	/**
	 * Returns the new row id, or -1 if the insert fails, as SQLiteDatabase.insert does.
	 */
	public long createRow(String type, String URL, String IP, int enabled) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TYPE, type);
		initialValues.put(KEY_URL, URL);
		initialValues.put(KEY_IP, IP);
		initialValues.put(KEY_ENABLED, enabled);
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	public boolean deleteRow(int rowId) {
		// The id is quoted as text, but the integer column's affinity makes SQLite compare it as a
		// number, so 5 deletes row 5; returns true only if a row was removed.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "='" + rowId + "'", null) > 0;
	}

	public boolean deleteAll() {
		// A null where clause deletes every row; returns false when the table was already empty.
		return mDb.delete(DATABASE_TABLE, null, null) > 0;
	}

	public Cursor fetchAll() {
		// Unordered cursor over all rows with KEYS as its columns; the caller must close it.
		return mDb
				.query(DATABASE_TABLE, KEYS, null, null, null, null, null);
	}
	
	/**
	 * Reads the autoincrement counter for the first table in sqlite_sequence; returns -1 before
	 * any insert.
	 */
	public int getLastID() {
		Cursor cursor = mDb.rawQuery("SELECT seq FROM sqlite_sequence", null);
		int id = -1;
		if (cursor != null && cursor.moveToFirst()) {
			id = cursor.getInt(0);
		}
		if (cursor != null)
			cursor.close();
		return id;
	}

	public Cursor fetchItem(int rowId) throws SQLException {

		// Reopens read-write if the database was closed; mDb must already have been set by an
		// earlier open.
		if (!mDb.isOpen()) {
			open(true);
		}

		// Distinct query for a single id; moveToFirst places the cursor on that row, an empty
		// cursor means no row has the id, and the caller closes it.
		Cursor c = mDb.query(true, DATABASE_TABLE, KEYS, KEY_ROWID + "='"
				+ rowId + "'", null, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public AdDatabase open(Boolean rw) throws SQLException {

		// Closes the helper from any earlier open before a new one replaces it.
		if (mDb != null)
			mDbHelper.close();

		// Check for database file permissions
		File dbFile = mContext.getDatabasePath(DATABASE_NAME);
		// An existing database file that is not writable is given back to the app, read-write for
		// it alone (0660), through root before opening; a missing file is left for the helper to
		// create.
		if (!dbFile.canWrite() && dbFile.exists()) {
			Log.i("SQL", "Fixing permissions on DB file");
			String appId = String.valueOf(Process.myUid());
			RootCommands.chown(dbFile.getAbsolutePath(), appId, appId);
			RootCommands.chmod(dbFile, "0660");
		}

		// A new helper on each call; getWritableDatabase creates the file and runs onCreate when
		// the file is missing.
		mDbHelper = new DatabaseHelper(mContext);

		// rw is unboxed here, so it must not be null.
		if (rw)
			mDb = mDbHelper.getWritableDatabase();
		else
			mDb = mDbHelper.getReadableDatabase();

		return this;
	}

	public boolean updateEnabledSetting(int rowId, boolean enabled) {
		ContentValues args = new ContentValues();
		args.put(KEY_ENABLED, enabled ? ENABLED : DISABLED);
		// Returns true only when a row with that id existed and was updated.
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public boolean updateField(int rowId, String field, Object value) {

		boolean success = false;
		ContentValues args = new ContentValues();

		// Only String, Integer and Long values are written; any other type, including null,
		// returns false without touching the database, and field is used as the column name
		// exactly as given.
		if (value instanceof String) {
			args.put(field, (String) value);
		} else if (value instanceof Integer) {
			args.put(field, (Integer) value);
		} else if (value instanceof Long) {
			args.put(field, (Long) value);
		} else {
			return success;
		}

		success = mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId,
				null) > 0;

		return success;
	}

	public boolean updateRow(int rowId, String type, String URL, String IP,
			int enabled) {
		ContentValues args = new ContentValues();
		args.put(KEY_TYPE, type);
		args.put(KEY_URL, URL);
		args.put(KEY_IP, IP);
		args.put(KEY_ENABLED, enabled);
		// Overwrites all four data columns of one row; returns false when no row has that id.
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
}
