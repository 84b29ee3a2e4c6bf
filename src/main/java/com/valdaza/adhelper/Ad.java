/*
 * Places an ad banner into a host LinearLayout and may show a one-time popup dialog, driven by an
 * AdInfo that is loaded either from a remote JSON file on a background thread or from
 * SharedPreferences. Both loaders end in setAd, which picks an AdMob banner when AdMob is enabled,
 * the current API level is listed and AdHelper reports AdMob reachable. Otherwise it falls back to
 * a downloaded banner image or a local drawable. mHandler carries work back from the loader and
 * download threads: message 0 applies a JSON-loaded AdInfo, and message 1 shows the popup. The
 * constructor counts each construction as one app use, and that count gates the popup;
 * saveSettings writes the current AdInfo back so loadFromSettings can restore it later.
 */
package com.valdaza.adhelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.HashSet;
import java.util.Set;

public class Ad {

	private static final String BASE_URL = "https://adhost.example/ads/";
	private static final String TAG = "Ad";
	/**
	 * Preference key for the use counter that updateUses increments and setAd compares with the
	 * popup's minimum use count.
	 */
	public static final String KEY_APP_USES = "num_of_times_started";
	
	private Activity mActivity;
	private LinearLayout mAdView;
	private OnAdLoadedListener mOnAdLoadedListener;
	private SharedPreferences mPrefs;
	/**
	 * Shared by the loader thread in loadAdFromJSON, loadFromSettings, setAd and mHandler; message
	 * 1 reads the popup text from whatever AdInfo was stored here last.
	 */
	private AdInfo mAdInfo;
	private String mPackageName;
	private String mUrl;
	private AdView mAdmobAd;
	/**
	 * -1 means no local fallback drawable; any other value is a drawable resource shown when no
	 * banner URL is set or the AdMob request fails.
	 */
	private int mDrawableId = -1;

	/**
	 * Built with the no-argument constructor, so it runs messages on the looper of the thread that
	 * creates the Ad; background threads post here to touch views.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				setAd(mAdInfo);
				break;
			case 1:
				// The popup is skipped while the activity is finishing, and any exception from
				// building or showing the dialog is swallowed so a failed popup does not
				// propagate.
				if (!mActivity.isFinishing()) {
					String title = mAdInfo.getPopupTitle();
					String message = mAdInfo.getPopupMessage();
					String posBtnText = mAdInfo.getPositiveButtonText();
					String negBtnText = mAdInfo.getNegativeButtonText();
					String url = mAdInfo.getPopupUrl();
					int whichBtn = mAdInfo.getWhichBtn();

					try {
						showPopupAd(title, message, posBtnText, negBtnText, url,
								whichBtn);
					} catch (Exception e) {
						// ignored
					}
				}
				break;
			}
		}

	};

	public interface OnAdLoadedListener {
		public void OnAdLoaded();
	}

	/**
	 * Every constructor ends here, and each one counts one app use through updateUses, so building
	 * two Ad objects in one launch counts two uses.
	 */
	public Ad(Activity activity, LinearLayout adView, int drawableId) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		mActivity = activity;
		mAdView = adView;
		mDrawableId = drawableId;
		updateUses();
	}

	/**
	 * findViewById runs immediately, so the activity's layout must already be set and resId must
	 * name a LinearLayout in it.
	 */
	public Ad(Activity activity, int resId) {
		this(activity, (LinearLayout) activity.findViewById(resId), -1);
	}

	public Ad(Activity activity, LinearLayout adView) {
		this(activity, adView, -1);
	}
	
	public Ad(Activity activity, int resId, int drawableId) {
		this(activity, (LinearLayout) activity.findViewById(resId), drawableId);
	}
	
	/**
	 * Overwrites a static default shared by every Ad; it must run before loadFromSettings for the
	 * id to serve as the fallback when none is stored.
	 */
	public void setAdmobPublisherId(String id) {
		AdInfo.VAL_ADMOB_PUBLISHER_ID = id;
	}

	public AdView getAdmobView() {
		return mAdmobAd;
	}

	public LinearLayout getDefaultAdView() {
		return mAdView;
	}

	public void setOnAdLoadedListener(OnAdLoadedListener listener) {
		mOnAdLoadedListener = listener;
	}

	/**
	 * Also remembers resId as the fallback drawable for later setAd calls and AdMob failures, then
	 * shows it at once with the default in-app URL.
	 */
	public void setDefaultAd(int resId) {
		mDrawableId = resId;
		setDefaultAd(resId, AdInfo.VAL_INAPP_URL);
	}

	/**
	 * Fetches BASE_URL + package name + ".js", e.g. package com.example.app gives
	 * ".../ads/com.example.app.js"; parsing runs off the calling thread and message 0 applies the
	 * result through setAd on the handler's thread.
	 */
	public void loadAdFromJSON() {
		new Thread() {

			@Override
			public void run() {
				mPackageName = mActivity.getPackageName();
				mUrl = BASE_URL + mPackageName + ".js";

				AdParser parser = new AdParser(mUrl);
				mAdInfo = parser.parseAdInfo();
				mHandler.sendEmptyMessage(0);
			}

		}.start();
	}

	/**
	 * Rebuilds AdInfo from preferences, using each AdInfo VAL_ constant as the default, then
	 * applies it at once on the calling thread.
	 */
	public void loadFromSettings() {

		mAdInfo = new AdInfo();
		int sdkVersions[] = new int[1];
		// Only a yes/no is stored for the version list, so the list becomes just the current
		// SDK_INT when supported, or {-1}, which matches no API level and makes setAd skip AdMob.
		// With nothing stored, the default checks SDK_INT against VAL_ADMOB_SDK_VERSIONS.
		if (mPrefs.getBoolean(AdInfo.KEY_ADMOB_SDK_VERSIONS,
				isSdkVersionSupported(AdInfo.VAL_ADMOB_SDK_VERSIONS))) {
			sdkVersions[0] = Build.VERSION.SDK_INT;
		} else {
			sdkVersions[0] = -1;
		}

		mAdInfo.setEnableAds(mPrefs.getBoolean(AdInfo.KEY_ENABLE_ADS, AdInfo.VAL_ENABLE_ADS));
		mAdInfo.setEnableAdMob(mPrefs.getBoolean(AdInfo.KEY_ENABLE_ADMOB, AdInfo.VAL_ENABLE_ADMOB));
		mAdInfo.setAdmobMaxSdkInt(mPrefs.getInt(AdInfo.KEY_ADMOB_MAX_SDK, AdInfo.VAL_ADMOB_MAX_SDK));
		mAdInfo.setAdmobSdkVersions(sdkVersions);
		mAdInfo.setAdmobPublisherId(mPrefs.getString(AdInfo.KEY_ADMOB_PUBLISHER_ID,
				AdInfo.VAL_ADMOB_PUBLISHER_ID));
		mAdInfo.setInappAd(mPrefs.getBoolean(AdInfo.KEY_INAPP_AD, AdInfo.VAL_INAPP_AD));
		mAdInfo.setInappUrl(mPrefs.getString(AdInfo.KEY_INAPP_URL, AdInfo.VAL_INAPP_URL));
		mAdInfo.setInappBannerUrl(mPrefs.getString(AdInfo.KEY_AD_BANNER, AdInfo.VAL_AD_BANNER));
		mAdInfo.setPopupAd(mPrefs.getBoolean(AdInfo.KEY_POPUP_AD, AdInfo.VAL_POPUP_AD));
		mAdInfo.setPopupAdId(mPrefs.getInt(AdInfo.KEY_POPUP_AD_ID, AdInfo.VAL_POPUP_AD_ID));
		mAdInfo.setPopupMinUses(mPrefs.getInt(AdInfo.KEY_POPUP_MIN_USES, AdInfo.VAL_POPUP_MIN_USES));
		mAdInfo.setPopupTitle(mPrefs.getString(AdInfo.KEY_POPUP_TITLE, AdInfo.VAL_POPUP_TITLE));
		mAdInfo.setPopupMessage(mPrefs
				.getString(AdInfo.KEY_POPUP_AD_MESSAGE, AdInfo.VAL_POPUP_AD_MESSAGE));
		mAdInfo.setPositiveButtonText(mPrefs.getString(AdInfo.KEY_POPUP_AD_POSBTN,
				AdInfo.VAL_POPUP_AD_POSBTN));
		mAdInfo.setNegativeButtonText(mPrefs.getString(AdInfo.KEY_POPUP_AD_NEGBTN,
				AdInfo.VAL_POPUP_AD_NEGBTN));
		mAdInfo.setWhichBtn(mPrefs.getInt(AdInfo.KEY_POPUP_WHICH_BTN, AdInfo.VAL_POPUP_WHICH_BTN));
		mAdInfo.setPopupUrl(mPrefs.getString(AdInfo.KEY_POPUP_URL, AdInfo.VAL_POPUP_URL));

		setAd(mAdInfo);
	}

	/**
	 * Returns false when no AdInfo has been loaded yet, otherwise the result of commit. The keys
	 * are the AdInfo KEY_ constants that loadFromSettings reads.
	 */
	public boolean saveSettings() {

		if (mAdInfo == null) {
			return false;
		} else {

			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean(AdInfo.KEY_ENABLE_ADS, mAdInfo.isEnableAds());
			editor.putBoolean(AdInfo.KEY_ENABLE_ADMOB, mAdInfo.isEnableAdMob());
			editor.putInt(AdInfo.KEY_ADMOB_MAX_SDK, mAdInfo.getAdmobMaxSdkInt());
			editor.putString(AdInfo.KEY_ADMOB_PUBLISHER_ID, mAdInfo.getAdmobPublisherId());
			editor.putBoolean(AdInfo.KEY_INAPP_AD, mAdInfo.isInappAd());
			editor.putString(AdInfo.KEY_INAPP_URL, mAdInfo.getInappUrl());
			editor.putString(AdInfo.KEY_AD_BANNER, mAdInfo.getInappBannerUrl());
			editor.putBoolean(AdInfo.KEY_POPUP_AD, mAdInfo.isPopupAd());
			editor.putInt(AdInfo.KEY_POPUP_AD_ID, mAdInfo.getPopupAdId());
			editor.putInt(AdInfo.KEY_POPUP_MIN_USES, mAdInfo.getPopupMinUses());
			editor.putString(AdInfo.KEY_POPUP_TITLE, mAdInfo.getPopupTitle());
			editor.putString(AdInfo.KEY_POPUP_AD_MESSAGE, mAdInfo.getPopupMessage());
			editor.putString(AdInfo.KEY_POPUP_AD_POSBTN, mAdInfo.getPositiveButtonText());
			editor.putString(AdInfo.KEY_POPUP_AD_NEGBTN, mAdInfo.getNegativeButtonText());
			editor.putInt(AdInfo.KEY_POPUP_WHICH_BTN, mAdInfo.getWhichBtn());
			editor.putString(AdInfo.KEY_POPUP_URL, mAdInfo.getPopupUrl());

			// Stores whether the current API level is in the list rather than the list itself;
			// loadFromSettings turns this back into a one-element array.
			editor.putBoolean(AdInfo.KEY_ADMOB_SDK_VERSIONS,
					isSdkVersionSupported(mAdInfo.getAdmobSdkVersions()));
			Log.i(TAG, "Saved ad settings");
			return editor.commit();
		}
	}
	
	public void onDestroy() {
		if (mAdmobAd != null) {
			mAdmobAd.destroy();
		}
	}
	
	public void setVisibility(int visibility) {
		if (mAdView.getVisibility() != visibility) {
			mAdView.setVisibility(visibility);
		}
	}

	/**
	 * Reads the counter with 0 when absent and adds one, so the first construction stores 1;
	 * commit writes synchronously.
	 */
	public void updateUses() {
		SharedPreferences.Editor editor = mPrefs.edit();
		int uses = mPrefs.getInt(KEY_APP_USES, 0) + 1;
		editor.putInt(KEY_APP_USES, uses);
		editor.commit();
	}

	/**
	 * Returns false for a null array and otherwise scans for an exact match with
	 * Build.VERSION.SDK_INT; e.g. {-1} always yields false.
	 */
	public boolean isSdkVersionSupported(int[] sdkVersions) {
		boolean supported = false;
		
		if (sdkVersions != null) {
			for (int sdk_int : sdkVersions) {
				if (sdk_int == Build.VERSION.SDK_INT) {
					supported = true;
					break;
				}
			}
		}

		return supported;
	}

	/**
	 * Banner choice is first match: AdMob, then a downloaded banner when inappBannerUrl is
	 * non-empty, then mDrawableId. With ads disabled nothing is added, but the listener still
	 * fires.
	 */
	public void setAd(AdInfo adInfo) {
		if (adInfo.isEnableAds()) {
			if (adInfo.isEnableAdMob()
					&& isSdkVersionSupported(adInfo.getAdmobSdkVersions())
					&& AdHelper.isAdmobAvailable(mActivity)) {
				setAdmobAd(adInfo.getAdmobPublisherId());
			} else if (adInfo.isInappAd()) {
				final String url = adInfo.getInappUrl();
				String bannerUrl = adInfo.getInappBannerUrl();
				
				// The downloaded banner opens inappUrl, while the drawable fallback always opens
				// AdInfo.VAL_INAPP_URL.
				if (!bannerUrl.equals("")) {
					setDefaultAd(bannerUrl, url);
				} else if (mDrawableId != -1) {
					setDefaultAd(mDrawableId, AdInfo.VAL_INAPP_URL);
				}
			}

			// The popup shows at most once per popup id: the stored id (-1 when none) must differ
			// from this one and the use count must reach popupMinUses. Example with min uses 2:
			// the first construction counts 1 and skips, the second counts 2 and shows, and the
			// stored id then blocks it until a new id arrives.
			if (adInfo.isPopupAd()
					&& mPrefs.getInt(AdInfo.KEY_POPUP_AD_ID, -1) != adInfo.getPopupAdId()
					&& mPrefs.getInt(KEY_APP_USES, 2) >= adInfo.getPopupMinUses()) {

				// The id is committed before the dialog is scheduled, so a popup that later fails,
				// or is skipped because the activity is finishing, is not retried.
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putInt(AdInfo.KEY_POPUP_AD_ID, adInfo.getPopupAdId());
				editor.commit();

				mAdInfo = adInfo;
				// Shown one second later; message 1 reads mAdInfo, which was just set to this
				// adInfo.
				mHandler.sendEmptyMessageDelayed(1, 1000);
			}
		}
		
		// Fires even when no banner was added, and setAdmobAd or setDefaultAd may already have
		// fired it, so a listener can be called more than once per setAd.
		if (mOnAdLoadedListener != null) {
			mOnAdLoadedListener.OnAdLoaded();
		}
	}

	public void showPopupAd(String title, String message, String ok, String cancel,
			final String url, final int whichBtn) {
		// Not cancelable, so the user must press one of the two buttons; with whichBtn other than
		// 0 or 1, neither button opens the URL.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						// whichBtn 0 opens the url from the positive button
						if (whichBtn == 0) {
							try {
								Intent adIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								mActivity.startActivity(adIntent);
							} catch (ActivityNotFoundException anf) {
								Log.e(TAG, "Failed loading ad", anf);
							}
						}
					}

				}).setNegativeButton(cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();

				// whichBtn 1 opens the url from the negative button
				if (whichBtn == 1) {
					try {
						Intent adIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						mActivity.startActivity(adIntent);
					} catch (ActivityNotFoundException anf) {
						Log.e(TAG, "Failed loading ad", anf);
					}
				}
			}
		}).show();
	}
	
	/**
	 * Each call appends another view to mAdView and no code here removes earlier ones; the image
	 * fills the width and wraps its height, and a tap opens url with ACTION_VIEW, logging when no
	 * activity handles it.
	 */
	public void setDefaultAd(ImageView iv, final String url) {
		Log.i(TAG, "setDefaultAd");
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		mAdView.addView(iv, lp);
		setVisibility(View.VISIBLE);

		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					mActivity.startActivity(i);
				} catch (ActivityNotFoundException anf) {
					Log.e(TAG, "Failed loading ad", anf);
				}
			}
		});
		
		if (mOnAdLoadedListener != null) {
			mOnAdLoadedListener.OnAdLoaded();
		}
	}

	/**
	 * Downloads the image on a thread of its own and returns silently when no bitmap comes back;
	 * the banner is then set through mHandler. The image is scaled to 480x80 dp, with +0.5f
	 * rounding to the nearest pixel. Example: density 1.5 gives 720x120 px.
	 */
	public void setDefaultAd(final String imageUrl, final String url) {
		new Thread() {

			@Override
			public void run() {
				Bitmap bmp = AdHelper.getImageBitmap(imageUrl);
				if (bmp == null) {
					return;
				}
				float density = mActivity.getResources().getDisplayMetrics().density;
				int w = (int) (480 * density + 0.5f);
				int h = (int) (80 * density + 0.5f);
				final Bitmap newBmp = Bitmap.createScaledBitmap(bmp, w, h, false);
				// The ImageView is built on the handler's thread because Android views may only be
				// touched from the UI thread.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						setDefaultAd(newBmp, url);
					}
				});
			}

		}.start();
	}

	/**
	 * Like the Bitmap and Drawable overloads below, wraps the image in a new ImageView and
	 * delegates to setDefaultAd(ImageView, String).
	 */
	public void setDefaultAd(int resId, String url) {
		ImageView iv = new ImageView(mActivity);
		iv.setImageResource(resId);
		setDefaultAd(iv, url);
	}

	public void setDefaultAd(Bitmap bmp, String url) {
		ImageView iv = new ImageView(mActivity);
		iv.setImageBitmap(bmp);
		setDefaultAd(iv, url);
	}

	public void setDefaultAd(Drawable drawable, String url) {
		ImageView iv = new ImageView(mActivity);
		iv.setImageDrawable(drawable);
		setDefaultAd(iv, url);
	}

	/**
	 * Adds a new smart banner to mAdView on each call; the request carries fixed keywords and a
	 * gender hint.
	 */
	public void setAdmobAd(String publisherId) {
		Log.i(TAG, "set admob ad");
		mAdmobAd = new AdView(mActivity, AdSize.SMART_BANNER, publisherId);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		mAdView.addView(mAdmobAd, lp);

		Set<String> keywords = new HashSet<String>();
		keywords.add("android");
		keywords.add("root");
		keywords.add("google");
		keywords.add("verizon");
		keywords.add("droid");

		AdRequest adRequest = new AdRequest();
		adRequest.setGender(AdRequest.Gender.MALE);
		adRequest.setKeywords(keywords);

		// Only the failure callback does anything; the other callbacks are empty.
		mAdmobAd.setAdListener(new AdListener() {

			@Override
			public void onDismissScreen(com.google.ads.Ad ad) {
			}

			@Override
			public void onFailedToReceiveAd(com.google.ads.Ad ad, AdRequest.ErrorCode errorCode) {
				Log.i(TAG, "Failed to receive admob ad. ErrorCode: " + errorCode);
				// The fallback is added once, below the banner; a later failure finds it there.
				if (mDrawableId != -1 && mAdView.getChildAt(mAdView.getChildCount() - 1) == mAdmobAd) {
					setDefaultAd(mDrawableId, AdInfo.VAL_INAPP_URL);
				}
			}

			@Override
			public void onLeaveApplication(com.google.ads.Ad ad) {
			}

			@Override
			public void onPresentScreen(com.google.ads.Ad ad) {
			}

			@Override
			public void onReceiveAd(com.google.ads.Ad ad) {
			}
		});

		mAdmobAd.loadAd(adRequest);
		// The view is made visible and the listener fired right after loadAd is called, before any
		// banner has arrived.
		setVisibility(View.VISIBLE);
		
		if (mOnAdLoadedListener != null) {
			mOnAdLoadedListener.OnAdLoaded();
		}
	}

}
