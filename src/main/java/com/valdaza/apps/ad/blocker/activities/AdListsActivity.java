/*
 * Puts one list helper under three tabs, one per entry type in TYPES. Selecting a tab asks the
 * helper to load that type's entries, and the whole options menu is handed to that same helper
 * whichever tab is shown.
 */
package com.valdaza.apps.ad.blocker.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.ad.blocker.R;
import com.valdaza.apps.ad.blocker.data.AdLists;
import com.valdaza.apps.ad.blocker.util.AdDatabase;

/**
 * The user's own lists: a tab for each type of entry, black, white and redirection.
 */
public class AdListsActivity extends SherlockActivity implements ActionBar.TabListener {

	/**
	 * Tab order equals this array's order: onTabSelected indexes it by tab position, and each
	 * tab's label is the type string itself.
	 */
	private static final String[] TYPES = { AdDatabase.BLACKLIST, AdDatabase.WHITELIST,
			AdDatabase.REDIRECTION };

	private AdLists mAdLists;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad_lists);
		mAdLists = new AdLists(this);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (String type : TYPES) {
			actionBar.addTab(actionBar.newTab().setText(type).setTabListener(this));
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Reselecting a tab does nothing, so the list reloads only when a different tab is chosen.
		mAdLists.loadList(TYPES[tab.getPosition()]);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mAdLists.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mAdLists.onOptionsItemSelected(item);
	}
}
