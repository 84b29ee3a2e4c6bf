/*
 * Shows a horizontal bar of titled, iconed entries in a popup below an anchor view. Items and the
 * listener are set first; each show call builds a new bar with one text view per item, icon above
 * title, and opens a new PopupWindow. A tap dismisses that window and passes the item's index as
 * both position and action id to the listener, if one is set.
 */
package com.valdaza.apps.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup of {@link ActionItem}s shown by its anchor view. A click closes it and tells the
 * listener the item's position; an item's action id is its position.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context mContext;
	private final List<ActionItem> mActionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener mListener;
	/**
	 * Replaced on each show; the click handlers dismiss whichever window was opened last.
	 */
	private PopupWindow mWindow;

	public QuickAction(Context context) {
		mContext = context;
	}

	public void addActionItem(ActionItem item) {
		mActionItems.add(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	public void show(View anchor) {
		int pad = (int) (8 * mContext.getResources().getDisplayMetrics().density);
		LinearLayout bar = new LinearLayout(mContext);
		bar.setBackgroundColor(Color.DKGRAY);
		for (int i = 0; i < mActionItems.size(); i++) {
			// A final copy of the index, since the anonymous listener cannot capture the changing
			// loop variable.
			final int pos = i;
			ActionItem item = mActionItems.get(i);
			TextView view = new TextView(mContext);
			view.setText(item.getTitle());
			view.setTextColor(Color.WHITE);
			view.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
			view.setPadding(pad, pad, pad, pad);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mWindow.dismiss();
					if (mListener != null) {
						mListener.onItemClick(QuickAction.this, pos, pos);
					}
				}
			});
			bar.addView(view);
		}
		// The last argument makes the window focusable, so it takes key events while open.
		mWindow = new PopupWindow(bar, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// Setting a background together with outside touchable is what lets a touch outside the
		// popup close it.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setOutsideTouchable(true);
		mWindow.showAsDropDown(anchor);
	}
}
