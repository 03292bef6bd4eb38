/*
 * Stand-in for the Google Mobile Ads next-gen SDK
 * (com.google.android.libraries.ads.mobile.sdk:ads-mobile-sdk), which no registry here serves. It
 * holds only the members the app calls. It loads nothing and makes no network request: every load
 * fails at once, on the calling thread, through the callback's onAdFailedToLoad.
 */
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

public final class NativeAdLoader {

  private NativeAdLoader() {}

  public static void load(NativeAdRequest request, NativeAdLoaderCallback callback) {
    callback.onAdFailedToLoad(new LoadAdError("No ad service is available in this build."));
  }
}
