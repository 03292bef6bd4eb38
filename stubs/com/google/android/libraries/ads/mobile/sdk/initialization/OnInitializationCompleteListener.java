/*
 * Stand-in for the Google Mobile Ads next-gen SDK
 * (com.google.android.libraries.ads.mobile.sdk:ads-mobile-sdk), which no registry here serves. It
 * holds only the members the app calls. The stand-in MobileAds.initialize() invokes it directly,
 * as no ad service is started.
 */
package com.google.android.libraries.ads.mobile.sdk.initialization;

public interface OnInitializationCompleteListener {
  void onInitializationComplete();
}
