/*
 * Mutable record for one ad provider found in an app, holding the provider name, a component name
 * and an AdType, plus an enabled flag that only setEnabled changes.
 */
package com.valdaza.apps.ad.blocker.types;

public class AdProvider {

	private String provider;
	private String componentName;
	private AdType adType;
	private boolean enabled;

	public AdProvider() {
	}

	/**
	 * This constructor does not take enabled, so the flag stays false until setEnabled is called.
	 */
	public AdProvider(String provider, String componentName, AdType adType) {
		this.provider = provider;
		this.componentName = componentName;
		this.adType = adType;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public AdType getAdType() {
		return adType;
	};

	public void setAdType(AdType adType) {
		this.adType = adType;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * The two kinds of ad a provider can be: a banner ad or a push notification.
	 */
	public static enum AdType {
		Banner_Ad, Push_Notification;
	}
}
