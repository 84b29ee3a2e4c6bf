{
  "enable_ads": true,
  "enable_admob": false,
  "admob_sdk_versions": [33, 34, 35],
  "max_admob_sdk_version": 35,
  "admob_publisher_id": "a1234567890",
  "inapp_ad": true,
  "inapp_url": "market://details?id=org.example.pro",
  "ad_banner": "https://adhost.example/ads/banner.png",
  "popup_ad": true,
  "popup_ad_id": 3,
  "popup_min_uses": 1,
  "popup_title": "Go ad-free",
  "popup_ad_message": "The full version has no ads.",
  "popup_ad_positive_button_text": "Get it",
  "popup_ad_negative_button_text": "Later",
  "popup_which_btn": 0,
  "popup_ad_url": "market://details?id=org.example.pro"
}
