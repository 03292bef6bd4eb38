/*
 * Stand-in for the Google Mobile Ads next-gen SDK
 * (com.google.android.libraries.ads.mobile.sdk:ads-mobile-sdk), which no registry here serves. It
 * holds only the members the app calls. It is a plain FrameLayout that holds the asset views and
 * the ad registered on it; it tracks no impressions or clicks.
 */
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
  private View headlineView;
  private View advertiserView;
  private View bodyView;
  private View iconView;
  private View callToActionView;
  private NativeAd nativeAd;
  private MediaView mediaView;

  public NativeAdView(Context context) {
    super(context);
  }

  public View getHeadlineView() {
    return headlineView;
  }

  public void setHeadlineView(View view) {
    headlineView = view;
  }

  public View getAdvertiserView() {
    return advertiserView;
  }

  public void setAdvertiserView(View view) {
    advertiserView = view;
  }

  public View getBodyView() {
    return bodyView;
  }

  public void setBodyView(View view) {
    bodyView = view;
  }

  public View getIconView() {
    return iconView;
  }

  public void setIconView(View view) {
    iconView = view;
  }

  public View getCallToActionView() {
    return callToActionView;
  }

  public void setCallToActionView(View view) {
    callToActionView = view;
  }

  public void registerNativeAd(NativeAd nativeAd, MediaView mediaView) {
    this.nativeAd = nativeAd;
    this.mediaView = mediaView;
  }

  /** Drops the registered ad and the held views. */
  public void destroy() {
    nativeAd = null;
    mediaView = null;
    headlineView = null;
    advertiserView = null;
    bodyView = null;
    iconView = null;
    callToActionView = null;
  }
}
