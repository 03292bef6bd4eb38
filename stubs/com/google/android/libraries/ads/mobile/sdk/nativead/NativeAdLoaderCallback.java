/*
 * Stand-in for the Google Mobile Ads next-gen SDK
 * (com.google.android.libraries.ads.mobile.sdk:ads-mobile-sdk), which no registry here serves. It
 * holds only the members the app calls. The stand-in NativeAdLoader only ever calls
 * onAdFailedToLoad.
 */
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

public interface NativeAdLoaderCallback {
  void onNativeAdLoaded(NativeAd nativeAd);

  void onAdFailedToLoad(LoadAdError loadAdError);
}
