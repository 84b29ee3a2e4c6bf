/*
 * Carries one complete ad configuration between its sources and Ad: Ad.loadFromSettings fills it
 * from SharedPreferences, and Ad's JSON loader gets one from AdParser. Ad.setAd reads it to pick
 * the banner and popup, and Ad.saveSettings writes it back. Each field pairs with a VAL_ default
 * and a KEY_ name, and the setters store values as given without checks.
 */
package com.valdaza.adhelper;

/**
 * Plain holder for ad settings. VAL_ constants are the defaults and KEY_ constants are the
 * SharedPreferences names.
 */
public class AdInfo {
	
	public static final boolean VAL_ENABLE_ADS = true;
	public static final boolean VAL_ENABLE_ADMOB = true;
	/**
	 * API levels that Ad.isSdkVersionSupported compares one by one with Build.VERSION.SDK_INT;
	 * only the yes/no result of that check is stored, under KEY_ADMOB_SDK_VERSIONS.
	 */
	public static final int VAL_ADMOB_SDK_VERSIONS[] = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 16, 17 };
	public static final int VAL_ADMOB_MAX_SDK = 10;
	/**
	 * Not final: Ad.setAdmobPublisherId overwrites it for the whole process, and loadFromSettings
	 * uses whatever value it holds at that moment as its default.
	 */
	public static String VAL_ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";
	public static final boolean VAL_INAPP_AD = true;
	public static final String VAL_INAPP_URL = "market://details?id=com.valdaza.liberty.toolboxpro";
	/**
	 * Empty means no banner download; Ad.setAd then falls back to the drawable, if one is set.
	 */
	public static final String VAL_AD_BANNER = "";
	public static final boolean VAL_POPUP_AD = false;
	/**
	 * Compared with the id last stored under KEY_POPUP_AD_ID; Ad.setAd shows a popup only when the
	 * two differ.
	 */
	public static final int VAL_POPUP_AD_ID = 1;
	/**
	 * The first constructed Ad stores a use count of 1, so 2 holds the popup back until the second
	 * counted use.
	 */
	public static final int VAL_POPUP_MIN_USES = 2;
	public static final String VAL_POPUP_TITLE = "";
	public static final String VAL_POPUP_AD_MESSAGE = "";
	public static final String VAL_POPUP_AD_POSBTN = "";
	public static final String VAL_POPUP_AD_NEGBTN = "";
	/**
	 * 0 lets the positive button open the popup URL, and 1 the negative button.
	 */
	public static final int VAL_POPUP_WHICH_BTN = 0;
	public static final String VAL_POPUP_URL = "";
	
	public static final String KEY_ENABLE_ADS = "enable_ads";
	public static final String KEY_ENABLE_ADMOB = "enable_admob";
	public static final String KEY_ADMOB_SDK_VERSIONS = "admob_sdk_versions";
	public static final String KEY_ADMOB_MAX_SDK = "max_admob_sdk_version";
	public static final String KEY_ADMOB_PUBLISHER_ID = "admob_publisher_id";
	public static final String KEY_INAPP_AD = "inapp_ad";
	public static final String KEY_INAPP_URL = "inapp_url";
	public static final String KEY_AD_BANNER = "ad_banner";
	public static final String KEY_POPUP_AD = "popup_ad";
	/**
	 * Also written by Ad.setAd to record the id of the popup it last scheduled.
	 */
	public static final String KEY_POPUP_AD_ID = "popup_ad_id";
	public static final String KEY_POPUP_MIN_USES = "popup_min_uses";
	public static final String KEY_POPUP_TITLE = "popup_title";
	public static final String KEY_POPUP_AD_MESSAGE = "popup_ad_message";
	public static final String KEY_POPUP_AD_POSBTN = "popup_ad_positive_button_text";
	public static final String KEY_POPUP_AD_NEGBTN = "popup_ad_negative_button_text";
	public static final String KEY_POPUP_WHICH_BTN = "popup_which_btn";
	public static final String KEY_POPUP_URL = "popup_ad_url";
	
	private boolean enableAds;
	private boolean enableAdMob;
	private int admobMaxSdkInt;
	/**
	 * The getter returns this same array, so changes made through it are seen here.
	 */
	private int[] admobSdkVersions;
	private String admobPublisherId;
	private boolean inappAd;
	private String inappUrl;
	private String inappBannerUrl;
	private boolean popupAd;
	private int popupAdId;
	/**
	 * Compared with the use counter stored under Ad.KEY_APP_USES.
	 */
	private int popupMinUses;
	private String popupTitle;
	private String popupMessage;
	private String positiveButtonText;
	private String negativeButtonText;
	private int whichBtn;
	private String popupUrl;
	
	public boolean isEnableAds() {
		return enableAds;
	}
	public void setEnableAds(boolean enableAds) {
		this.enableAds = enableAds;
	}
	public boolean isEnableAdMob() {
		return enableAdMob;
	}
	public void setEnableAdMob(boolean enableAdMob) {
		this.enableAdMob = enableAdMob;
	}
	public int getAdmobMaxSdkInt() {
		return admobMaxSdkInt;
	}
	public void setAdmobMaxSdkInt(int admobMaxSdkInt) {
		this.admobMaxSdkInt = admobMaxSdkInt;
	}
	public int[] getAdmobSdkVersions() {
		return admobSdkVersions;
	}
	public void setAdmobSdkVersions(int[] admobSdkVersions) {
		this.admobSdkVersions = admobSdkVersions;
	}
	public String getAdmobPublisherId() {
		return admobPublisherId;
	}
	public void setAdmobPublisherId(String admobPublisherId) {
		this.admobPublisherId = admobPublisherId;
	}
	public boolean isInappAd() {
		return inappAd;
	}
	public void setInappAd(boolean inappAd) {
		this.inappAd = inappAd;
	}
	public String getInappUrl() {
		return inappUrl;
	}
	public void setInappUrl(String inappUrl) {
		this.inappUrl = inappUrl;
	}
	public String getInappBannerUrl() {
		return inappBannerUrl;
	}
	public void setInappBannerUrl(String inappBannerUrl) {
		this.inappBannerUrl = inappBannerUrl;
	}
	public boolean isPopupAd() {
		return popupAd;
	}
	public void setPopupAd(boolean popupAd) {
		this.popupAd = popupAd;
	}
	public int getPopupAdId() {
		return popupAdId;
	}
	public void setPopupAdId(int popupAdId) {
		this.popupAdId = popupAdId;
	}
	public int getPopupMinUses() {
		return popupMinUses;
	}
	public void setPopupMinUses(int popupMinUses) {
		this.popupMinUses = popupMinUses;
	}
	public String getPopupTitle() {
		return popupTitle;
	}
	public void setPopupTitle(String popupTitle) {
		this.popupTitle = popupTitle;
	}
	public String getPopupMessage() {
		return popupMessage;
	}
	public void setPopupMessage(String popupMessage) {
		this.popupMessage = popupMessage;
	}
	public String getPositiveButtonText() {
		return positiveButtonText;
	}
	public void setPositiveButtonText(String positiveButtonText) {
		this.positiveButtonText = positiveButtonText;
	}
	public String getNegativeButtonText() {
		return negativeButtonText;
	}
	public void setNegativeButtonText(String negativeButtonText) {
		this.negativeButtonText = negativeButtonText;
	}
	public int getWhichBtn() {
		return whichBtn;
	}
	public void setWhichBtn(int whichBtn) {
		this.whichBtn = whichBtn;
	}
	public String getPopupUrl() {
		return popupUrl;
	}
	public void setPopupUrl(String popupUrl) {
		this.popupUrl = popupUrl;
	}

}
