/*
 * Fetches the text at one URL, parses it as a JSON object and copies each known key into a new
 * AdInfo. Whenever a key is absent, or holds a value the opt getters can't coerce, the matching
 * AdInfo VAL_ constant is used instead. A JSONException from parsing is logged and replaced by an
 * empty object, so every field then takes its default.
 */
package com.valdaza.adhelper;

import android.util.Log;

import com.valdaza.download.util.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the ad settings JSON at a URL into an {@link AdInfo}. A key that is absent, or a page
 * that can't be read or parsed, gives AdInfo's default value.
 */
public class AdParser {

	private static final String TAG = "AdParser";

	/**
	 * Fixed at construction; each call to parseAdInfo passes it to NetworkUtil.readFromUrl again,
	 * so two calls make two reads.
	 */
	private String mUrl;

	public AdParser(String url) {
		mUrl = url;
	}

	public AdInfo parseAdInfo() {
		JSONObject json;
		try {
			json = new JSONObject(NetworkUtil.readFromUrl(mUrl));
		} catch (JSONException e) {
			Log.e(TAG, "Failed parsing " + mUrl, e);
			// An empty object lets every step below run unchanged, with each opt call returning
			// the default it is given.
			json = new JSONObject();
		}

		// When the key is missing, the default array itself is handed to AdInfo, not a copy; a
		// JSON array, even an empty one, replaces it wholesale.
		int[] sdkVersions = AdInfo.VAL_ADMOB_SDK_VERSIONS;
		JSONArray versions = json.optJSONArray(AdInfo.KEY_ADMOB_SDK_VERSIONS);
		if (versions != null) {
			sdkVersions = new int[versions.length()];
			for (int i = 0; i < sdkVersions.length; i++) {
				// optInt coerces numeric strings and gives 0 for anything else, so [3, "7", "x"]
				// becomes {3, 7, 0}.
				sdkVersions[i] = versions.optInt(i);
			}
		}

		AdInfo adInfo = new AdInfo();
		adInfo.setEnableAds(json.optBoolean(AdInfo.KEY_ENABLE_ADS, AdInfo.VAL_ENABLE_ADS));
		adInfo.setEnableAdMob(json.optBoolean(AdInfo.KEY_ENABLE_ADMOB, AdInfo.VAL_ENABLE_ADMOB));
		adInfo.setAdmobSdkVersions(sdkVersions);
		adInfo.setAdmobMaxSdkInt(json.optInt(AdInfo.KEY_ADMOB_MAX_SDK, AdInfo.VAL_ADMOB_MAX_SDK));
		adInfo.setAdmobPublisherId(json.optString(AdInfo.KEY_ADMOB_PUBLISHER_ID,
				AdInfo.VAL_ADMOB_PUBLISHER_ID));
		adInfo.setInappAd(json.optBoolean(AdInfo.KEY_INAPP_AD, AdInfo.VAL_INAPP_AD));
		adInfo.setInappUrl(json.optString(AdInfo.KEY_INAPP_URL, AdInfo.VAL_INAPP_URL));
		adInfo.setInappBannerUrl(json.optString(AdInfo.KEY_AD_BANNER, AdInfo.VAL_AD_BANNER));
		adInfo.setPopupAd(json.optBoolean(AdInfo.KEY_POPUP_AD, AdInfo.VAL_POPUP_AD));
		adInfo.setPopupAdId(json.optInt(AdInfo.KEY_POPUP_AD_ID, AdInfo.VAL_POPUP_AD_ID));
		adInfo.setPopupMinUses(json.optInt(AdInfo.KEY_POPUP_MIN_USES, AdInfo.VAL_POPUP_MIN_USES));
		adInfo.setPopupTitle(json.optString(AdInfo.KEY_POPUP_TITLE, AdInfo.VAL_POPUP_TITLE));
		adInfo.setPopupMessage(json.optString(AdInfo.KEY_POPUP_AD_MESSAGE, AdInfo.VAL_POPUP_AD_MESSAGE));
		adInfo.setPositiveButtonText(json.optString(AdInfo.KEY_POPUP_AD_POSBTN, AdInfo.VAL_POPUP_AD_POSBTN));
		adInfo.setNegativeButtonText(json.optString(AdInfo.KEY_POPUP_AD_NEGBTN, AdInfo.VAL_POPUP_AD_NEGBTN));
		adInfo.setWhichBtn(json.optInt(AdInfo.KEY_POPUP_WHICH_BTN, AdInfo.VAL_POPUP_WHICH_BTN));
		adInfo.setPopupUrl(json.optString(AdInfo.KEY_POPUP_URL, AdInfo.VAL_POPUP_URL));
		return adInfo;
	}
}
