/*
 * Global switches for premium features and a listener slot; all are public static and mutable, so
 * any code may read or change them.
 */
package com.valdaza.apps.ad.blocker.util;

public class PremiumFeatures {
	public static boolean ENABLE_LIVE_AD_DETECTION = true;
	public static boolean ENABLE_SECURITY_PIN = true;
	public static boolean ENABLE_ADS = false;
	public static OnPremiumFeatureDisabledListener mOnPremiumFeatureDisabledListener;

	public enum PremiumFeature {
		LiveAdDetection, SecurityPin
	}

	public interface OnPremiumFeatureDisabledListener {
		public void onClicked(PremiumFeature premiumFeature);
	}
}
