/*
 * Shows the user's own host entries from an AdDatabase, one type at a time, and lets the user add,
 * edit, toggle, delete, import, export and apply them. Every row is read once into the cache
 * mListItems, and loadList filters that cache by mType into the adapter. Toggles, edits and
 * deletes update the adapter item, the cached item and the database row together. Each ListItem
 * holds an Object[] of row id, type, hostname, ip and enabled flag, read by index throughout.
 * loadList must run before adding or editing, because it sets mType.
 */
package com.valdaza.apps.ad.blocker.data;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.ad.blocker.R;
import com.valdaza.apps.ad.blocker.types.HostsInfoHolder;
import com.valdaza.apps.ad.blocker.util.AdDatabase;
import com.valdaza.apps.ad.blocker.util.Consts;
import com.valdaza.apps.ad.blocker.util.HostsInstaller;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dialogs.EasyDialog.ListItem;
import com.valdaza.apps.dialogs.EasyDialogListAdapter;
import com.valdaza.apps.util.file.FileUtil;
import com.valdaza.apps.views.BaseListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdLists extends BaseListView {

	private static final String TAG = "AdLists";

	/**
	 * Menu ids, passed to menu.add and matched again in onOptionsItemSelected.
	 */
	private static final int MENU_ADD = 1;
	private static final int MENU_IMPORT = 2;
	private static final int MENU_EXPORT = 3;
	private static final int MENU_DELETE_ALL = 4;
	private static final int MENU_APPLY_NOW = 5;
	
	private AdDatabase mDb;
	private EasyDialogListAdapter mAdapter;
	/**
	 * Cache of rows of every type, not only mType. Null means loadList reads the database again;
	 * deleteAll and import set it to null to force that.
	 */
	private List<ListItem> mListItems;
	private Handler mHandler;
	
	/**
	 * Latest text typed into a hostname dialog, set by mHostnameTextWatcher. The add and edit
	 * dialogs both read it when their positive button is pressed.
	 */
	private String mHostname;
	/**
	 * Current list type, set only by loadList. It is used for filtering, as the type of new rows
	 * and as the type written back on edit.
	 */
	private String mType;

	private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			toggleEnabledSetting(mAdapter.getItem(position));
		}
	};
	
	private OnItemLongClickListener mOnItemLongClickListener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			showLongClickOptions(mAdapter.getItem(position));
			return true;
		}
	};
	
	private TextWatcher mHostnameTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mHostname = s.toString();
		}
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	public AdLists(Activity activity) {
		// Uses the root view above the activity's content view as the container.
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
	}

	public AdLists(Context context, ViewGroup root) {
		super(context, root);
		
		mDb = new AdDatabase(context);
		mAdapter = new EasyDialogListAdapter(context, new ArrayList<ListItem>(), 4);
		// Bound to the constructing thread's Looper; the background threads below post UI work
		// through it.
		mHandler = new Handler();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setOnItemLongClickListener(mOnItemLongClickListener);
	}
	
	/**
	 * The new row is always enabled and takes mType. Its id comes from getLastID right after the
	 * insert, so that call must come before close. loadList then refilters and re-sorts the cache,
	 * which places the new item.
	 */
	private void addHostname(String hostname, String ip) {
		mDb.open(false);
		mDb.createRow(mType, hostname, ip, AdDatabase.ENABLED);
		ListItem listItem = new ListItem(hostname, true);
		listItem.data = new Object[] {mDb.getLastID(), mType, hostname, ip, true};
		mListItems.add(listItem);
		mDb.close();
		loadList(mType);
	}
	
	/**
	 * The adapter and cache lose the item only if deleteRow reports success; the database is
	 * closed either way.
	 */
	private boolean deleteItem(ListItem item) {
		boolean deleted = false;
		mDb.open(false);
		Object[] itemData = (Object[]) item.data;
		int rowID = (Integer) itemData[0];
		
		if (mDb.deleteRow(rowID)) {
			deleted = true;
			mAdapter.getListItems().remove(item);
			mListItems.remove(item);
			mAdapter.notifyDataSetChanged();
			showEmptyList(mAdapter.getListItems().isEmpty(), R.string.empty_adlist);
			setSmallMessage(R.string.empty_adlist_hint);
			setSmallMessage(mAdapter.getListItems().isEmpty());
		}
		mDb.close();
		return deleted;
	}
	
	/**
	 * Flips the flag, then updates every cached item with the same row id and stores the flag in
	 * the database. The filtered list holds the same ListItem objects as the cache, so the loop
	 * usually reaches the object already flipped.
	 */
	private void toggleEnabledSetting(ListItem listItem) {
		Object[] itemData = (Object[]) listItem.data;
		int rowID = (Integer) itemData[0];
		listItem.checked = !listItem.checked;
		itemData[4] = listItem.checked;
		mAdapter.notifyDataSetChanged();
		
		for (ListItem item : mListItems) {
			Object[] dbData = (Object[]) item.data;
			int dbRowID = (Integer) dbData[0];
			if (dbRowID == rowID) {
				item.checked = listItem.checked;
				dbData[4] = item.checked;
			}
		}
		
		mDb.open(false);
		mDb.updateEnabledSetting(rowID, listItem.checked);
		mDb.close();
	}
	
	/**
	 * The enabled value is converted to 1 or 0 for updateRow, and the row keeps mType. The list is
	 * not re-sorted, so a renamed item stays in place until the next loadList.
	 */
	private void commitEdit(ListItem item, String hostname, String ip) {
		Object[] itemData = (Object[]) item.data;
		int rowID = (Integer) itemData[0];
		int enabled = item.checked ? 1 : 0;
		itemData[3] = ip;
		itemData[2] = hostname;
		item.label = hostname;
		mAdapter.notifyDataSetChanged();
		
		for (ListItem i : mListItems) {
			Object[] dbData = (Object[]) i.data;
			int dbRowID = (Integer) dbData[0];
			if (dbRowID == rowID) {
				dbData[2] = hostname;
				dbData[3] = ip;
				i.label = hostname;
			}
		}
		
		mDb.open(false);
		mDb.updateRow(rowID, mType, hostname, ip, enabled);
		mDb.close();
	}
	
	/**
	 * Nulling the cache makes loadList read the now empty database.
	 */
	private void deleteAll() {
		mDb.open(false);
		mDb.deleteAll();
		mDb.close();
		mListItems = null;
		loadList(mType);
	}
	
	/**
	 * Reads every row into ListItems, sorted with LIST_ITEM_COMPARATOR. On any exception the error
	 * is logged and the items read so far are still returned sorted.
	 */
	public static List<ListItem> getAdLists(Context context) {
		
		List<ListItem> listItems = new ArrayList<ListItem>();
		
		try {
			AdDatabase db = new AdDatabase(context);
			db.open(false);
			Cursor cursor = db.fetchAll();
			// Iterates by count, not by moveToNext's result; with zero rows the loop body never
			// runs.
			int rows = cursor.getCount();
			cursor.moveToFirst();
			for (int i = 0; i < rows; i++) {
				int _id = cursor.getInt(AdDatabase.INDEX_ROWID);
				String type = cursor.getString(AdDatabase.INDEX_TYPE);
				String hostname = cursor.getString(AdDatabase.INDEX_URL);
				String ip = cursor.getString(AdDatabase.INDEX_IP);
				// A row counts as enabled only when its stored value equals AdDatabase.ENABLED.
				boolean enabled = cursor.getInt(AdDatabase.INDEX_ENABLED) == AdDatabase.ENABLED;
				ListItem listItem = new ListItem(hostname, enabled);
				// data layout: row id, type, hostname, ip, enabled
				listItem.data = new Object[] {_id, type, hostname, ip, enabled};
				listItems.add(listItem);
				cursor.moveToNext();
			}
			cursor.close();
			db.close();
		} catch (SQLException e) {
			Log.e(TAG, "Failed getting values from database", e);
		} catch (Exception e) {
			Log.e(TAG, "Failed getting values from database", e);
		}
		
		Collections.sort(listItems, EasyDialog.LIST_ITEM_COMPARATOR);
		return listItems;
	}

	/**
	 * Keeps the items whose type at data index 1 equals type, in a new sorted list that shares the
	 * item objects. For cached types A, B, A and type A, two items come back.
	 */
	public static List<ListItem> filterListByType(List<ListItem> listItems, String type) {
		
		List<ListItem> filteredList = new ArrayList<ListItem>();
		
		for (ListItem item : listItems) {
			Object[] data = (Object[]) item.data;
			String listType = (String) data[1];
			if (listType.equals(type)) {
				filteredList.add(item);
			}
		}
		
		Collections.sort(filteredList, EasyDialog.LIST_ITEM_COMPARATOR);
		return filteredList;
	}

	/**
	 * Replaces the adapter contents with the filtered cache and shows the empty message and hint
	 * only when no item matches.
	 */
	public void loadList(String type) {
		mType = type;
		
		if (mListItems == null) {
			mListItems = getAdLists(mContext);
		}
		
		List<ListItem> filteredList = filterListByType(mListItems, mType);
		mAdapter.getListItems().clear();
		mAdapter.getListItems().addAll(filteredList);
		mAdapter.notifyDataSetChanged();
		showEmptyList(filteredList.isEmpty(), R.string.empty_adlist);
		setSmallMessage(R.string.empty_adlist_hint);
		setSmallMessage(filteredList.isEmpty());
	}

	public void onCreateOptionsMenu(Menu menu) {
		// Only Add may show in the action bar, and only if there is room; the other entries carry
		// just the collapse flag.
		menu.add(0, MENU_ADD, 0, mContext.getString(R.string.db_add)).setIcon(R.drawable.ic_action_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, MENU_EXPORT, 0, mContext.getString(R.string.m_export_db)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(0, MENU_IMPORT, 0, mContext.getString(R.string.m_import_db)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(0, MENU_DELETE_ALL, 0, mContext.getString(R.string.m_delete_all_items)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(0, MENU_APPLY_NOW, 0, mContext.getString(R.string.m_apply_now)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	}

	/**
	 * Returns false for an id this class did not add, so the caller can pass it on.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case MENU_ADD:
				addSite(mType);
				break;
			case MENU_IMPORT:
				importDatabase();
				break;
			case MENU_EXPORT:
				exportDatabase();
				break;
			case MENU_DELETE_ALL:
				deleteAll();
				break;
			case MENU_APPLY_NOW:
				apply();
				break;
			default:
				handled = false;
		}
		return handled;
	}
	
	/**
	 * Rewrites the hosts file from the user lists on a background thread behind a progress dialog
	 * that cannot be cancelled or touched away.
	 */
	public void apply() {
		final HostsInstaller hostsInstaller = new HostsInstaller(mContext);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		final EasyDialog pbarDialog = new EasyDialog.Builder(mContext)
				.setCanceledOnTouchOutside(false)
				.setCancelable(false)
				.setTitle(R.string.please_wait)
				.setIndeterminateProgress(R.string.dm_installing_hosts)
				.show();
		
		Thread installThread = new Thread() {
			public void run() {
				// Gives this worker thread a Looper, so code running on it that needs one can run.
				Looper.prepare();
				
				// Uses the path saved in preferences, or the system hosts path when none is saved.
				final String hostsFile = prefs.getString(Consts.Prefs.KEY_HOSTS_PATH,
						Consts.Hosts.SYSTEM_ETC_HOSTS);
				
				hostsInstaller.applyUserLists(hostsFile);
				
				AdBlocker adBlocker = AdBlocker.getAdBlocker();
				if (adBlocker != null) {
					// Any failure while refreshing the hosts info is swallowed, so the dialog is
					// still dismissed below.
					try {
						HostsInfoHolder hostsInfo = adBlocker.getHostsInfo(hostsFile);
						adBlocker.setHostsInfo(hostsInfo);
						// Posted before the dismiss runnable, so the hosts info view is refreshed
						// on the UI thread before the dialog closes.
						mHandler.post(adBlocker.mLoadHostsInfo);
					} catch (Exception e) {
					}
				}
				
				// Dismissal is posted to the UI thread, because the dialog was created there.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						pbarDialog.dismiss();
					}
				});
			}
		};
		
		installThread.start();
	}
	
	/**
	 * Copies the database file, keeping its name, into the ad-lists directory on a background
	 * thread, then shows a toast on the UI thread.
	 */
	public void exportDatabase() {
		new Thread() {
			public void run() {
				Looper.prepare();
				File dbFile = mContext.getDatabasePath(AdDatabase.DATABASE_NAME);
				File exportedFile = new File(Consts.Places.HOSTS_ADLISTS_DIRECTORY, AdDatabase.DATABASE_NAME);
				// Creates the target directory so that the copy has a place to write.
				exportedFile.getParentFile().mkdirs();
				FileUtil.copyFile(dbFile, exportedFile);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Shown whatever the copy outcome, since nothing is checked here.
						Toast.makeText(mContext, R.string.tst_exported_db, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}.start();
	}
	
	/**
	 * The existence check runs on the UI thread, so a missing file only shows a toast and starts
	 * no thread.
	 */
	public void importDatabase() {
		File exportedFile = new File(Consts.Places.HOSTS_ADLISTS_DIRECTORY, AdDatabase.DATABASE_NAME);
		if (!exportedFile.exists()) {
			Toast.makeText(mContext, R.string.tst_db_not_found, Toast.LENGTH_LONG).show();
		} else {
			new Thread() {
				public void run() {
					Looper.prepare();
					File dbFile = mContext.getDatabasePath(AdDatabase.DATABASE_NAME);
					File exportedFile = new File(Consts.Places.HOSTS_ADLISTS_DIRECTORY, AdDatabase.DATABASE_NAME);
					// Overwrites the app's database file with the exported copy.
					FileUtil.copyFile(exportedFile, dbFile);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Runs on the UI thread: drops the cache so loadList reads the
							// imported rows.
							mListItems = null;
							loadList(mType);
							Toast.makeText(mContext, R.string.tst_imported_db, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}.start();
		}
	}
	
	/**
	 * The REDIRECTION type asks for a hostname and an ip; every other type asks only for a
	 * hostname and uses DEFAULT_IP.
	 */
	private void addSite(String type) {
		if (type.equals(AdDatabase.REDIRECTION)) {
			addRedirection();
		} else {
			addSite();
		}
	}
	
	/**
	 * Same split as addSite, choosing the editor by type.
	 */
	private void editItem(ListItem item, String type) {
		if (type.equals(AdDatabase.REDIRECTION)) {
			editRedirection(item);
		} else {
			editItem(item);
		}
	}

	private void showLongClickOptions(final ListItem item) {
		String[] items = new String[] {
				mContext.getString(R.string.db_edit),
				mContext.getString(R.string.db_delete)
		};
		
		Drawable[] icons = new Drawable[] {
				mContext.getResources().getDrawable(R.drawable.edit),
				mContext.getResources().getDrawable(R.drawable.tb_delete)
		};
		
		new EasyDialog.Builder(mContext)
				.setTitle(item.label)
				.setItems(icons, items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Indexes match the order of the items array: 0 is edit, 1 is delete.
						switch (which) {
							case 0:
								editItem(item, mType);
								break;
							case 1:
								deleteItem(item);
								break;
						}
					}
				})
				.setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}
	
	/**
	 * Callers do not dismiss their input dialog on invalid input, so it stays open behind this
	 * error.
	 */
	private void showInvalidValuesDialog() {
		new EasyDialog.Builder(mContext)
				.setTitle(R.string.dt_error)
				.setMessage(R.string.dm_enter_valid_values)
				.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}
	
	private void addSite() {
		new EasyDialog.Builder(mContext)
				.setIcon(R.drawable.tb_add)
				.setTitle(R.string.db_add)
				.setMessage(R.string.dm_hostname)
				.setEditText("", mContext.getString(R.string.hostname_hint), mHostnameTextWatcher)
				.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(R.string.db_add, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Rejects a null, empty or space-containing hostname; for example "ads
						// example.com" is refused. A valid name is added and the dialog closes.
						if (mHostname == null || mHostname.equals("") || mHostname.contains(" ")) {
							showInvalidValuesDialog();
						} else {
							addHostname(mHostname, Consts.Hosts.DEFAULT_IP);
							dialog.dismiss();
						}
					}
				})
				.show();
	}
	
	/**
	 * Inflated with no parent, so the layout becomes the body of the dialog through setView.
	 */
	private void addRedirection() {
		final View view = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.ad_redirection, null);
		final EditText ipEditText = (EditText) view.findViewById(R.id.edittext_ip);
		final EditText urlEditText = (EditText) view.findViewById(R.id.edittext_hostname);
		new EasyDialog.Builder(mContext)
				.setIcon(R.drawable.tb_add)
				.setTitle(R.string.db_add)
				.setView(view)
				.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(R.string.db_add, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String hostname = urlEditText.getText().toString();
						String ip = ipEditText.getText().toString();
						// Both fields must be non-empty and free of spaces. A blank ip with a
						// valid hostname still fails.
						if (hostname == null || hostname.equals("") || hostname.contains(" ") || ip == null || ip.equals("") || ip.contains(" ")) {
							showInvalidValuesDialog();
						} else {
							addHostname(hostname, ip);
							dialog.dismiss();
						}
					}
				})
				.show();
	}
	
	/**
	 * Prefills the current label. Saving writes DEFAULT_IP, so any ip the row held is replaced.
	 */
	private void editItem(final ListItem item) {
		new EasyDialog.Builder(mContext)
				.setIcon(R.drawable.edit)
				.setTitle(R.string.db_edit)
				.setMessage(R.string.dm_hostname)
				.setEditText(item.label, mContext.getString(R.string.hostname_hint), mHostnameTextWatcher)
				.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(R.string.db_edit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mHostname == null || mHostname.equals("") || mHostname.contains(" ")) {
							showInvalidValuesDialog();
						} else {
							commitEdit(item, mHostname, Consts.Hosts.DEFAULT_IP);
							dialog.dismiss();
						}
					}
				})
				.show();
	}

	/**
	 * Prefills both fields from the label and the stored ip at data index 3, and saves both with
	 * commitEdit.
	 */
	private void editRedirection(final ListItem item) {
		Object[] data = (Object[]) item.data;
		String ip = (String) data[3];
		final View view = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.ad_redirection, null);
		final EditText ipEditText = (EditText) view.findViewById(R.id.edittext_ip);
		final EditText urlEditText = (EditText) view.findViewById(R.id.edittext_hostname);
		urlEditText.setText(item.label);
		ipEditText.setText(ip);
		new EasyDialog.Builder(mContext)
				.setIcon(R.drawable.edit)
				.setTitle(R.string.db_edit)
				.setView(view)
				.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(R.string.db_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String hostname = urlEditText.getText().toString();
						String ip = ipEditText.getText().toString();
						if (hostname == null || hostname.equals("") || hostname.contains(" ") || ip == null || ip.equals("") || ip.contains(" ")) {
							showInvalidValuesDialog();
						} else {
							commitEdit(item, hostname, ip);
							dialog.dismiss();
						}
					}
				})
				.show();
	}

}
