/*
 * Runs three helper objects, one per page of a single layout, and shows one page at a time from
 * the action bar's tabs. mPage is the shared state: onTabSelected sets it, shows only the matching
 * page, then has the menu rebuilt so onCreateOptionsMenu and onOptionsItemSelected route to that
 * page's helper. Lifecycle calls go only to the helpers that take them: activity results to the
 * hosts and DNS helpers, restarts to all three, and resume and pause to the DNS helper alone.
 */
package com.valdaza.apps.ad.blocker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.ad.blocker.R;
import com.valdaza.apps.ad.blocker.data.AdBlocker;
import com.valdaza.apps.ad.blocker.data.AdDetector;
import com.valdaza.apps.ad.blocker.data.DnsChanger;

/**
 * The Ad Blocker's start: one window holding the hosts, ad detector and DNS pages, one shown at a
 * time by the action bar's tabs. The page shown gets the menu.
 */
public class AdBlockerActivity extends SherlockActivity implements ActionBar.TabListener {

	/**
	 * Tab positions; they must match both the order the tabs are added in onCreate and the order
	 * of mPages.
	 */
	private static final int PAGE_HOSTS = 0;
	private static final int PAGE_DETECTOR = 1;
	private static final int PAGE_DNS = 2;

	private AdBlocker mAdBlocker;
	private AdDetector mAdDetector;
	private DnsChanger mDnsChanger;
	private View[] mPages;
	private int mPage = PAGE_HOSTS;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad_blocker);
		// Array order follows the PAGE_ constants, so a tab's position indexes its page directly.
		mPages = new View[] { findViewById(R.id.page_hosts), findViewById(R.id.page_detector),
				findViewById(R.id.page_dns) };

		// Helpers and pages are set up before any tab is added, so they exist by the time
		// onTabSelected or a menu call reaches them.
		mAdBlocker = new AdBlocker(this);
		mAdDetector = new AdDetector(this);
		mDnsChanger = new DnsChanger(this);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText(R.string.tab_hosts).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.tab_ad_detector).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.tab_dns).setTabListener(this));
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		mPage = tab.getPosition();
		for (int i = 0; i < mPages.length; i++) {
			mPages[i].setVisibility(i == mPage ? View.VISIBLE : View.GONE);
		}
		// Makes the framework call onCreateOptionsMenu again under the new mPage; without it the
		// previous page's items would stay in the menu.
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		switch (mPage) {
		case PAGE_HOSTS:
			mAdBlocker.onCreateOptionsMenu(menu);
			break;
		case PAGE_DETECTOR:
			mAdDetector.onCreateOptionsMenu(menu);
			break;
		case PAGE_DNS:
			mDnsChanger.onCreateOptionsMenu(menu);
			break;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (mPage) {
		case PAGE_HOSTS:
			return mAdBlocker.onOptionsItemSelected(item);
		case PAGE_DETECTOR:
			return mAdDetector.onOptionsItemSelected(item);
		// Covers PAGE_DNS, so any other value of mPage also routes here.
		default:
			return mDnsChanger.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result reaches both helpers; no request code is filtered at this level.
		mAdBlocker.onActivityResult(requestCode, resultCode, data);
		mDnsChanger.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mAdBlocker.onRestart();
		mAdDetector.onRestart();
		mDnsChanger.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mDnsChanger.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mDnsChanger.onPause();
	}
}
