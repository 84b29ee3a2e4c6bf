/*
 * Adapts a list of ScannedApp to list rows showing icon, name and provider text.
 */
package com.valdaza.apps.ad.blocker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdaza.apps.ad.blocker.R;
import com.valdaza.apps.ad.blocker.types.ScannedApp;

import java.util.ArrayList;

/**
 * Rows of scanned apps: icon, name and the ad providers found in the app.
 */
public class AppListAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	/**
	 * Starts empty so getCount is 0 before setListItems; the list passed in is kept by reference,
	 * and setListItems doesn't notify the view, so a shown list redraws only when the caller
	 * notifies.
	 */
	private ArrayList<ScannedApp> mListItems = new ArrayList<ScannedApp>();

	public AppListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setListItems(ArrayList<ScannedApp> listItems) {
		mListItems = listItems;
	}

	public ArrayList<ScannedApp> getListItems() {
		return mListItems;
	}

	@Override
	public int getCount() {
		return mListItems.size();
	}

	@Override
	public ScannedApp getItem(int position) {
		return mListItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids shift whenever items are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, so all three fields are set on every call; otherwise values
		// from an earlier row would show through.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_app, parent, false);
		}
		ScannedApp app = getItem(position);
		((ImageView) convertView.findViewById(R.id.app_icon)).setImageDrawable(app.getAppIcon());
		((TextView) convertView.findViewById(R.id.app_name)).setText(app.getAppName());
		((TextView) convertView.findViewById(R.id.app_providers)).setText(app.getProvidersStr());
		return convertView;
	}
}
