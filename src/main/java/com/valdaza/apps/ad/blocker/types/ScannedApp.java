/*
 * Holds one installed app found by a scan: its PackageInfo, icon, display name and the AdProvider
 * entries detected in it. getProvidersStr builds a comma-separated list of distinct provider names
 * from adProviders on first use and caches it.
 */
package com.valdaza.apps.ad.blocker.types;

import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

import java.util.List;

public class ScannedApp {
	
	private PackageInfo packageInfo;
	private List<AdProvider> adProviders;
	private Drawable appIcon;
	private String appName;
	/**
	 * A cache that getProvidersStr fills on first use and never clears, so calling setAdProviders
	 * afterwards does not change the returned text.
	 */
	private String providersStr;
	
	public PackageInfo getPackageInfo() {
		return packageInfo;
	}
	
	public void setPackageInfo(PackageInfo packageInfo) {
		this.packageInfo = packageInfo;
	}
	
	public List<AdProvider> getAdProviders() {
		return adProviders;
	}
	
	public void setAdProviders(List<AdProvider> adProviders) {
		this.adProviders = adProviders;
	}

	public Drawable getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	public String getProvidersStr() {
		// adProviders must be set before the first call, because size() is called on it here.
		if (providersStr == null) {
			providersStr = "";
			int numProviders = adProviders.size();
			for (int i = 0; i < numProviders; i++) {
				String compName = adProviders.get(i).getProvider();
				// Skips a name that is already in the text followed by a comma, so the providers
				// A, A, B give "A, B".
				if (!providersStr.contains(compName + ",")) {
					providersStr += compName + ", ";
				}
			}
			// Removes the trailing ", ", and a list with no providers leaves an empty string.
			if (providersStr.length() > 0)
				providersStr = providersStr.substring(0, providersStr
						.lastIndexOf(", "));
		}
		return providersStr;
	}
}
