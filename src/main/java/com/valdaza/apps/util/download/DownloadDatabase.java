/*
 * Stores download records in a single SQLite table and reads them back as DownloadDatabaseInfo
 * objects. Callers call open before the instance methods and close afterwards; getDownloads does
 * both itself, opening read-only. The INDEX constants are column positions that hold only because
 * fetchAll and fetch project exactly KEYS in that order. Rows come back as plain objects that the
 * two comparators can sort by end time or by size.
 */
package com.valdaza.apps.util.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valdaza.apps.root.shell.Shell;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class DownloadDatabase {

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// resume_on_boot is stored as integer 1 or 0; status holds one of the STATUS strings
			// written by the caller.
			String create = "create table " + DATABASE_TABLE + "( " + KEY_ROWID
					+ " integer primary key autoincrement, " + KEY_NAME + " text, " + KEY_URL
					+ " text, " + KEY_DLPATH + " text, " + KEY_STATUS + " text, "
					+ KEY_RESUME_ON_BOOT + " integer, " + KEY_LENGTH + " integer, "
					+ KEY_START_TIME + " integer, " + KEY_END_TIME + " integer);";
			db.execSQL(create);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	}

	/**
	 * SQLiteOpenHelper compares this with the version stored in the file to decide between
	 * onCreate and onUpgrade.
	 */
	private static final int	DATABASE_VERSION	= 1;

	public static final String	STATUS_FINISHED		= "FINISHED";
	public static final String	STATUS_FAILED		= "FAILED";
	public static final String	STATUS_DOWNLOADING	= "DOWNLOADING";
	public static final String	STATUS_CANCELLED	= "CANCELLED";

	public static final String	KEY_ROWID			= "_id";
	public static final String	KEY_NAME				= "name";
	public static final String	KEY_URL				= "url";
	public static final String	KEY_DLPATH			= "dlpath";
	public static final String	KEY_STATUS			= "status";
	public static final String	KEY_RESUME_ON_BOOT	= "resume_on_boot";
	public static final String	KEY_LENGTH			= "length";
	public static final String	KEY_START_TIME		= "start_time";
	public static final String	KEY_END_TIME		= "end_time";

	/**
	 * Each index matches the position of its key in KEYS; reordering one without the other makes
	 * getDownloads read the wrong columns.
	 */
	public static final int		INDEX_ROWID			= 0;
	public static final int		INDEX_NAME			= 1;
	public static final int		INDEX_URL			= 2;
	public static final int		INDEX_DLPATH			= 3;
	public static final int		INDEX_STATUS			= 4;
	public static final int		INDEX_RESUME_ON_BOOT	= 5;
	public static final int		INDEX_LENGTH			= 6;
	public static final int		INDEX_START_TIME		= 7;
	public static final int		INDEX_END_TIME		= 8;

	public static final String[]	KEYS					= { KEY_ROWID, KEY_NAME, KEY_URL, KEY_DLPATH,
			KEY_STATUS, KEY_RESUME_ON_BOOT, KEY_LENGTH, KEY_START_TIME, KEY_END_TIME };

	public static final String	DATABASE_NAME			= "downloads.db";
	public static final String	DATABASE_TABLE		= "downloads";

	private Context				mContext;
	private SQLiteDatabase		mDatabase;
	private DatabaseHelper		mDatabaseHelper;

	public DownloadDatabase(Context context) {
		mContext = context;

	}

	public DownloadDatabase open(Boolean rw) throws SQLException {
		// Reopening closes the earlier helper first, so the old handle is released before a new
		// one replaces it.
		if (mDatabase != null)
			mDatabaseHelper.close();
		File database = mContext.getDatabasePath(DATABASE_NAME);
		// When the database file exists but is not writable, it is made read-write for the app
		// alone (0660) through sh before it is opened. The exit code is not checked.
		if (!database.canWrite() && database.exists())
			Shell.BourneShell.execute("chmod 0660 \"" + database + "\"");
		mDatabaseHelper = new DatabaseHelper(mContext);
		mDatabase = rw ? mDatabaseHelper.getWritableDatabase() : mDatabaseHelper.getReadableDatabase();
		return this;
	}

	public void close() {
		if (mDatabase != null)
			mDatabaseHelper.close();
	}

	public long create(String name, String url, String dlPath, String status,
			boolean resumeOnBoot, long length, long startTime, long endTime) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_URL, url);
		initialValues.put(KEY_DLPATH, dlPath);
		initialValues.put(KEY_STATUS, status);
		initialValues.put(KEY_RESUME_ON_BOOT, resumeOnBoot ? 1 : 0);
		initialValues.put(KEY_LENGTH, length);
		initialValues.put(KEY_START_TIME, startTime);
		initialValues.put(KEY_END_TIME, endTime);
		// Returns the new _id, or -1 when the insert fails.
		return mDatabase.insert(DATABASE_TABLE, null, initialValues);
	}

	public boolean delete(int rowId) {
		// Returns true only when at least one row matched; a missing id gives false.
		return mDatabase.delete(DATABASE_TABLE, KEY_ROWID + "=\'" + rowId + "\'", null) > 0;
	}

	public boolean deleteAll() {
		return mDatabase.delete(DATABASE_TABLE, null, null) > 0;
	}

	public Cursor fetchAll() {
		return mDatabase.query(DATABASE_TABLE, KEYS, null, null, null, null, null);
	}

	public Cursor fetch(int rowId) throws SQLException {
		if (!mDatabase.isOpen())
			open(true);
		// The query result is moved to its first row, so callers can read columns at once; for an
		// unknown id the cursor is empty and moveToFirst leaves it unpositioned.
		Cursor cursor = mDatabase.query(true, DATABASE_TABLE, KEYS, KEY_ROWID + "=\'"
				+ rowId + "\'", null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public boolean updateState(int rowId, String status) {
		ContentValues args = new ContentValues();
		args.put(KEY_STATUS, status);
		return mDatabase.update(DATABASE_TABLE, args, KEY_ROWID + "="
				+ rowId, null) > 0;
	}

	public int getLastRowId() {
		int result = -1;
		// AUTOINCREMENT keeps the highest _id ever issued in sqlite_sequence, and the downloads
		// table is the only such table this helper creates. The value stays after deletes, and the
		// method gives -1 before the first insert, when the table has no row.
		Cursor c = mDatabase.rawQuery(
				"SELECT seq FROM sqlite_sequence", null);
		if (c != null && c.moveToFirst())
			result = c.getInt(0);
		if (c != null)
			c.close();
		return result;
	}

	public boolean update(int rowId, String name, String url, String dlPath,
			String status, boolean resumeOnBoot, long length, long startTime, long endTime) {
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, name);
		args.put(KEY_URL, url);
		args.put(KEY_DLPATH, dlPath);
		args.put(KEY_STATUS, status);
		args.put(KEY_RESUME_ON_BOOT, resumeOnBoot ? 1 : 0);
		args.put(KEY_LENGTH, length);
		args.put(KEY_START_TIME, startTime);
		args.put(KEY_END_TIME, endTime);
		return mDatabase.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Only String, Integer and Long values are written; any other type, or null, returns false
	 * without touching the database.
	 */
	public boolean updateField(int rowId, String key, Object obj) {
		ContentValues args = new ContentValues();
		if (obj instanceof String)
			args.put(key, (String) obj);
		else if (obj instanceof Integer)
			args.put(key, (Integer) obj);
		else if (obj instanceof Long)
			args.put(key, (Long) obj);
		else
			return false;
		return mDatabase.update(DATABASE_TABLE, args, KEY_ROWID
				+ "=" + rowId, null) > 0;
	}

	public static List<DownloadDatabaseInfo> getDownloads(
			DownloadDatabase database, String downloadStatus) {
		List<DownloadDatabaseInfo> downloadInfoList = new ArrayList<DownloadDatabaseInfo>();
		// Opens its own read-only connection and closes it at the end, which also closes any
		// connection the caller had opened on this instance.
		database.open(false);
		Cursor cursor = database.fetchAll();
		// cursor.getCount drives the loop, so an empty table skips it even though moveToFirst
		// returns false.
		cursor.moveToFirst();
		
		downloadInfoList.clear();
		// Fill download info object
		for (int i = 0; i < cursor.getCount(); i++) {
			try {
				String status = cursor.getString(INDEX_STATUS);
				// A null downloadStatus keeps every row; otherwise only rows whose status string
				// matches exactly.
				if (downloadStatus == null || status.equals(downloadStatus)) {
					int rowId = cursor.getInt(INDEX_ROWID);
					String name = cursor.getString(INDEX_NAME);
					String url = cursor.getString(INDEX_URL);
					String dlPath = cursor.getString(INDEX_DLPATH);
					// Stored as 1 or 0 by create and update, so only 1 reads back as true.
					boolean resumeOnBoot = cursor.getInt(INDEX_RESUME_ON_BOOT) == 1;
					long fileLength = cursor.getLong(INDEX_LENGTH);
					long startTime = cursor.getLong(INDEX_START_TIME);
					long endTime = cursor.getLong(INDEX_END_TIME);
					downloadInfoList.add(new DownloadDatabaseInfo(rowId,
							name, url, dlPath, status, fileLength, startTime, endTime,
							resumeOnBoot));
				}
			} catch (Exception e) {
			}
			cursor.moveToNext();
		}
		
		// Drop entries that share url and download path with another entry
		Iterator<DownloadDatabaseInfo> iterator = downloadInfoList.iterator();
		// A row is dropped while another remaining row has the same url and dlPath, so of each
		// group of duplicates only the last in cursor order stays: for rows A, B, C sharing both,
		// A and B are removed and C is kept.
		while (iterator.hasNext()) {
			DownloadDatabaseInfo download = iterator.next();
			boolean found = false;
			for (DownloadDatabaseInfo info : downloadInfoList) {
				if (download != info) {
					if (info.url.equals(download.url) && info.dlPath.equals(download.dlPath)) {
						found = true;
					}
				}
			}
			if (found) {
				iterator.remove();
			}
		}
		
		cursor.close();
		database.close();
		return downloadInfoList;
	}
	
	public static class DownloadDatabaseInfo {
		
		public int rowId;
		public String name;
		public String url;
		public String dlPath;
		public String status;
		public long fileLength;
		public boolean resumeOnBoot;
		public long startTime;
		public long endTime;

		public DownloadDatabaseInfo(int rowId,
				String name, String url, String dlPath, String status, long fileLength, long startTime, long endTime,
				boolean resumeOnBoot) {
			this.rowId = rowId;
			this.name = name;
			this.url = url;
			this.dlPath = dlPath;
			this.status = status;
			this.fileLength = fileLength;
			this.startTime = startTime;
			this.endTime = endTime;
			this.resumeOnBoot = resumeOnBoot;
		}
		
	}
	
	/**
	 * Orders by endTime, newest first by default; equal times compare as 0.
	 */
	public static class DateComparator implements Comparator<DownloadDatabaseInfo> {

		private boolean ascending;

		public DateComparator() {
			this(false);
		}

		public DateComparator(boolean ascending) {
			this.ascending = ascending;
		}

		@Override
		public int compare(DownloadDatabaseInfo object1, DownloadDatabaseInfo object2) {
			int result = 0;
			// With ascending false, endTime 200 against 100 gives -1, so the later finish sorts
			// first.
			if (object1.endTime > object2.endTime)
				result = ascending ? 1 : -1;
			else if (object1.endTime < object2.endTime)
				result = ascending ? -1 : 1;
			return result;
		}

	}

	/**
	 * Orders by fileLength, largest first by default, or smallest first when ascending is true.
	 */
	public static class SizeComparator implements Comparator<DownloadDatabaseInfo> {

		private boolean ascending;

		public SizeComparator() {
			this(false);
		}

		public SizeComparator(boolean ascending) {
			this.ascending = ascending;
		}

		@Override
		public int compare(DownloadDatabaseInfo object1, DownloadDatabaseInfo object2) {
			int result = 0;

			// With ascending true, fileLength 500 against 300 gives 1, so the smaller download
			// sorts first.
			if (object1.fileLength > object2.fileLength)
				result = ascending ? 1 : -1;
			else if (object1.fileLength < object2.fileLength)
				result = ascending ? -1 : 1;

			return result;
		}

	}
	
}
