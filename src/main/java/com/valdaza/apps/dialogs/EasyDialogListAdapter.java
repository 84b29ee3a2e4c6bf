/*
 * Builds each list row in code: an optional icon, a column with the label and an optional
 * sub-label that takes the spare width, and, for the multi-choice type only, a check box that
 * shows the item's checked flag. The adapter reads the list it was given on every call, so the
 * count and the rows follow any change made to that list once the list view redraws.
 */
package com.valdaza.apps.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdaza.apps.dialogs.EasyDialog.ListItem;

import java.util.List;

/**
 * Rows of {@link ListItem}s: icon, label and sub-label, with a check box when the list is of
 * {@link #TYPE_MULTI_CHOICE}. The list is live: change it, then call notifyDataSetChanged.
 */
public class EasyDialogListAdapter extends BaseAdapter {

	static final int TYPE_ITEMS = 0;
	/**
	 * Only this value adds a check box in getView; any other type, TYPE_ITEMS included, gives rows
	 * without one.
	 */
	static final int TYPE_MULTI_CHOICE = 4;

	private final Context mContext;
	/**
	 * Kept by reference, so getListItems returns the same list the rows are drawn from.
	 */
	private final List<ListItem> mListItems;
	private final int mListType;

	public EasyDialogListAdapter(Context context, List<ListItem> listItems, int listType) {
		mContext = context;
		mListItems = listItems;
		mListType = listType;
	}

	public List<ListItem> getListItems() {
		return mListItems;
	}

	@Override
	public int getCount() {
		return mListItems.size();
	}

	@Override
	public ListItem getItem(int position) {
		return mListItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so an item's id changes when items before it are inserted
		// or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItem item = getItem(position);
		// 8 dp in pixels, e.g. 8 × 1.5 = 12 px at density 1.5; the cast drops any fraction.
		int pad = (int) (8 * mContext.getResources().getDisplayMetrics().density);
		LinearLayout row = new LinearLayout(mContext);
		row.setPadding(pad, pad, pad, pad);

		if (item.icon != null) {
			ImageView icon = new ImageView(mContext);
			icon.setImageDrawable(item.icon);
			row.addView(icon);
		}

		LinearLayout texts = new LinearLayout(mContext);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(pad, 0, pad, 0);
		TextView label = new TextView(mContext);
		label.setText(item.label);
		label.setTextSize(18);
		texts.addView(label);
		if (item.subLabel != null) {
			TextView subLabel = new TextView(mContext);
			subLabel.setText(item.subLabel);
			texts.addView(subLabel);
		}
		// Width 0 with weight 1 gives the text column all the width that the icon and check box
		// leave.
		row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		if (mListType == TYPE_MULTI_CHOICE) {
			// The row takes the click, so the box only shows the state.
			CheckBox checkBox = new CheckBox(mContext);
			// The box is set only here from item.checked, so a changed flag shows after the row is
			// rebuilt.
			checkBox.setChecked(item.checked);
			checkBox.setFocusable(false);
			checkBox.setClickable(false);
			row.addView(checkBox);
		}
		return row;
	}
}
