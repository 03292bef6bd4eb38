/*
 * Stand-in for the Google Mobile Ads next-gen SDK
 * (com.google.android.libraries.ads.mobile.sdk:ads-mobile-sdk), which no registry here serves. It
 * holds only the members the app calls. No ad service is started: initialize() only records that
 * it ran and invokes the completion callback on the calling thread.
 */
package com.google.android.libraries.ads.mobile.sdk;

import android.content.Context;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.initialization.OnInitializationCompleteListener;

public final class MobileAds {

  /** Read from Kotlin as MobileAds.isInitialized; set once initialize() has run. */
  public static volatile boolean isInitialized = false;

  private MobileAds() {}

  public static void initialize(
      Context context, InitializationConfig config, OnInitializationCompleteListener listener) {
    isInitialized = true;
    listener.onInitializationComplete();
  }
}
