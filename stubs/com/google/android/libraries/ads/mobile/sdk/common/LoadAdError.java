/*
 * Stand-in for the Google Mobile Ads next-gen SDK
 * (com.google.android.libraries.ads.mobile.sdk:ads-mobile-sdk), which no registry here serves. It
 * holds only the members the app calls. It only carries a message; the stand-in NativeAdLoader
 * reports one saying that no ad service is available in this build.
 */
package com.google.android.libraries.ads.mobile.sdk.common;

public final class LoadAdError {
  private final String message;

  public LoadAdError(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return "LoadAdError: " + message;
  }
}
