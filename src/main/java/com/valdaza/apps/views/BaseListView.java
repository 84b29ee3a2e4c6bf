/*
 * Drives a list screen laid out with fixed ids: a ListView and a GridView that share one adapter
 * and listeners, plus an overlay layout holding a progress bar, a center text and a small message.
 * mListStyle picks which of the two lists showList, hideList and isListVisible act on. The overlay
 * shows either loading, with the progress bar visible, or an empty/center message, with the
 * progress bar gone. Visibility changes run the appear or disappear animation only when the
 * visibility actually changes, so repeated calls don't restart animations. The constructor expects
 * every id to exist in the root view, because the later methods dereference these fields directly.
 */
package com.valdaza.apps.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdaza.apps.R;

public class BaseListView extends AndroidView {

	public enum ListStyle {
		ListView, GridView
	}

	protected ListView mListView;
	protected GridView mGridView;

	protected LinearLayout mEmptyListLayout;

	protected ProgressBar mProgressBar;
	protected TextView mCenterText;
	protected TextView mSmallMessage;

	protected ListStyle mListStyle;

	/**
	 * Builds the same root as AndroidView(Activity), the window's top view, so the ids may sit
	 * anywhere in the activity.
	 */
	public BaseListView(Activity activity) {
		this(activity, (ViewGroup) activity.findViewById(
				android.R.id.content).getRootView());
	}

	public BaseListView(Context context, ViewGroup rootView) {
		super(context, rootView);
		mListView = (ListView) rootView.findViewById(R.id.listview);
		mGridView = (GridView) rootView.findViewById(R.id.gridview);
		mEmptyListLayout = (LinearLayout) rootView.findViewById(R.id.empty_listview_layout);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.listview_progress);
		mCenterText = (TextView) rootView.findViewById(R.id.listview_emptytext);
		mSmallMessage = (TextView) rootView.findViewById(R.id.small_message);
		// Starts as ListView without touching visibility; call setListStyle to hide the other
		// list.
		mListStyle = ListStyle.ListView;
	}

	/**
	 * Switches both lists at once and without animation, unlike showListView and showGridView.
	 */
	public void setListStyle(ListStyle style) {
		mListStyle = style;
		switch (mListStyle) {
		case ListView:
			mListView.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
			break;
		case GridView:
			mGridView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			break;
		}
	}

	public ListStyle getListStyle() {
		return mListStyle;
	}

	public void showProgress() {
		showProgress(R.string.loading);
	}

	public void showProgress(int res) {
		showProgress(mContext.getString(res));
	}

	public void showProgress(String message) {
		mCenterText.setText(message);
		showProgress(true);
	}

	/**
	 * Leaves mCenterText as it is, because the String overloads set it before calling here. If the
	 * overlay is already visible, for example while it shows an empty message, only the progress
	 * bar is turned back on.
	 */
	public void showProgress(boolean show) {
		if (show) {
			if (mProgressBar.getVisibility() != View.VISIBLE) {
				mProgressBar.setVisibility(View.VISIBLE);
			}
			if (mEmptyListLayout.getVisibility() != View.VISIBLE) {
				mEmptyListLayout.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.appear));
				mEmptyListLayout.setVisibility(View.VISIBLE);
			}
		} else {
			hideProgress();
		}
	}

	/**
	 * Also hides the small message. It hides the whole overlay whether it holds progress or an
	 * empty message, because isShowingProgress checks only the overlay.
	 */
	public void hideProgress() {
		setSmallMessage(false);
		if (isShowingProgress()) {
			mEmptyListLayout.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.disappear));
			mEmptyListLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Same test as isShowingEmptyLayout: it means the overlay is visible, not necessarily the
	 * progress bar.
	 */
	public boolean isShowingProgress() {
		return mEmptyListLayout.getVisibility() == View.VISIBLE;
	}

	public void setProgressText(int string) {
		mCenterText.setText(string);
	}

	public void setProgressText(String string) {
		mCenterText.setText(string);
	}

	public void showListView(boolean show) {
		if (show) {
			if (mListView.getVisibility() != View.VISIBLE) {
				mListView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.appear));
				mListView.setVisibility(View.VISIBLE);
			}
		} else {
			if (mListView.getVisibility() != View.GONE) {
				mListView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.disappear));
				mListView.setVisibility(View.GONE);
			}
		}
	}

	public void showGridView(boolean show) {
		if (show) {
			if (mGridView.getVisibility() != View.VISIBLE) {
				mGridView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.appear));
				mGridView.setVisibility(View.VISIBLE);
			}
		} else {
			if (mGridView.getVisibility() != View.GONE) {
				mGridView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.disappear));
				mGridView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Any style other than GridView falls back to the ListView check.
	 */
	public boolean isListVisible() {
		boolean visible;
		switch (mListStyle) {
		case GridView:
			visible = (mGridView.getVisibility() == View.VISIBLE);
			break;
		default:
			visible = (mListView.getVisibility() == View.VISIBLE);
			break;
		}
		return visible;
	}

	/**
	 * Acts only on the list for mListStyle and leaves the other list as it is.
	 */
	public void showList(boolean show) {
		if (mListStyle == ListStyle.ListView) {
			showListView(show);
		} else if (mListStyle == ListStyle.GridView) {
			showGridView(show);
		}
	}

	public void hideList() {
		if (mListStyle == ListStyle.ListView) {
			showListView(false);
		} else if (mListStyle == ListStyle.GridView) {
			showGridView(false);
		}
	}

	public void showList() {
		if (mListStyle == ListStyle.ListView) {
			showListView(true);
		} else if (mListStyle == ListStyle.GridView) {
			showGridView(true);
		}
	}

	public void setSmallMessage(int res) {
		setSmallMessage(true);
		mSmallMessage.setText(mContext.getString(res));
	}

	public void setSmallMessage(String string) {
		setSmallMessage(true);
		mSmallMessage.setText(string);
	}

	public void hideSmallMessage() {
		mSmallMessage.setVisibility(View.GONE);
	}

	/**
	 * Skips setVisibility when nothing would change.
	 */
	public void setSmallMessage(boolean show) {
		int vis = show ? View.VISIBLE : View.GONE;
		if (mSmallMessage.getVisibility() != vis) {
			mSmallMessage.setVisibility(vis);
		}
	}

	public void showEmptyList(boolean empty, int resId) {
		showEmptyList(empty, mContext.getString(resId));
	}

	public void showEmptyList(String message) {
		showEmptyList(true, message);
	}

	public void showEmptyList(int resId) {
		showEmptyList(true, resId);
	}

	/**
	 * When empty, the message replaces any loading text, the ListView (not the GridView) is hidden
	 * and the progress bar is removed while the overlay stays visible. When not empty,
	 * hideProgress clears the overlay and the small message, and then the list for the current
	 * style is shown.
	 */
	public void showEmptyList(boolean empty, String message) {
		if (empty) {
			mCenterText.setText(message);
			showListView(false);
			setSmallMessage(false);
			if (mProgressBar.getVisibility() != View.GONE) {
				mProgressBar.setVisibility(View.GONE);
			}
			if (mEmptyListLayout.getVisibility() != View.VISIBLE) {
				mEmptyListLayout.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.appear));
				mEmptyListLayout.setVisibility(View.VISIBLE);
			}
		} else {
			showProgress(false);
			showList();
		}
	}

	public boolean isShowingEmptyLayout() {
		return mEmptyListLayout.getVisibility() == View.VISIBLE;
	}

	public void hideEmptyLayout() {
		if (isShowingEmptyLayout()) {
			mEmptyListLayout.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.disappear));
			mEmptyListLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs the same steps as showEmptyList(true, message).
	 */
	public void setCenterMessage(String message) {
		mCenterText.setText(message);
		showListView(false);
		setSmallMessage(false);
		if (mProgressBar.getVisibility() != View.GONE) {
			mProgressBar.setVisibility(View.GONE);
		}
		if (mEmptyListLayout.getVisibility() != View.VISIBLE) {
			mEmptyListLayout.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.appear));
			mEmptyListLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs the same steps as showEmptyList(false, ...): hides the overlay and small message, then
	 * shows the current style's list.
	 */
	public void hideCenterMessage() {
		showProgress(false);
		showList();
	}

	public void setOnItemClickListener(
			AdapterView.OnItemClickListener listener) {
		mListView.setOnItemClickListener(listener);
		mGridView.setOnItemClickListener(listener);
	}

	public void setOnItemLongClickListener(
			AdapterView.OnItemLongClickListener listener) {
		mListView.setOnItemLongClickListener(listener);
		mGridView.setOnItemLongClickListener(listener);
	}

	/**
	 * One adapter backs both lists, so switching style shows the same data without binding again.
	 */
	public void setUniversalAdapter(ListAdapter adapter) {
		mListView.setAdapter(adapter);
		mGridView.setAdapter(adapter);
	}

	public void setSelector(int res) {
		mListView.setSelector(res);
		mGridView.setSelector(res);
	}

	/**
	 * Affects only the GridView.
	 */
	public void setNumColumns(int columns) {
		mGridView.setNumColumns(columns);
	}

	public void setFastScrollEnabled(boolean enabled) {
		mListView.setFastScrollEnabled(enabled);
		mGridView.setFastScrollEnabled(enabled);
	}

	public ListView getListView() {
		return mListView;
	}

	public GridView getGridView() {
		return mGridView;
	}

	public LinearLayout getEmptyListLayout() {
		return mEmptyListLayout;
	}

	public ProgressBar getProgressBar() {
		return mProgressBar;
	}

	public TextView getCenterText() {
		return mCenterText;
	}

	public TextView getSmallMessage() {
		return mSmallMessage;
	}

}
