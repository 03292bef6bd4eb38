/*
 * Stand-in for the Google Mobile Ads next-gen SDK
 * (com.google.android.libraries.ads.mobile.sdk:ads-mobile-sdk), which no registry here serves. It
 * holds only the members the app calls. Nothing implements it here: the stand-in NativeAdLoader
 * never delivers an ad, so the app only sees this type in its callback.
 */
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.graphics.drawable.Drawable;

public interface NativeAd {

  enum NativeAdType {
    NATIVE
  }

  /** An image asset, such as the icon. */
  interface Image {
    Drawable getDrawable();
  }

  String getHeadline();

  String getAdvertiser();

  String getBody();

  Image getIcon();

  MediaContent getMediaContent();

  String getCallToAction();

  void destroy();
}
