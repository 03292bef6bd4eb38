/*
 * Stand-in for the Google Mobile Ads next-gen SDK
 * (com.google.android.libraries.ads.mobile.sdk:ads-mobile-sdk), which no registry here serves. It
 * holds only the members the app calls. It only holds the ad unit id, ad types and video options;
 * no request is ever sent.
 */
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.common.VideoOptions;
import java.util.ArrayList;
import java.util.List;

public final class NativeAdRequest {
  private final String adUnitId;
  private final List<NativeAd.NativeAdType> nativeAdTypes;
  private final VideoOptions videoOptions;

  private NativeAdRequest(
      String adUnitId, List<NativeAd.NativeAdType> nativeAdTypes, VideoOptions videoOptions) {
    this.adUnitId = adUnitId;
    this.nativeAdTypes = nativeAdTypes;
    this.videoOptions = videoOptions;
  }

  public static final class Builder {
    private final String adUnitId;
    private final List<NativeAd.NativeAdType> nativeAdTypes;
    private VideoOptions videoOptions;

    public Builder(String adUnitId, List<NativeAd.NativeAdType> nativeAdTypes) {
      this.adUnitId = adUnitId;
      this.nativeAdTypes = new ArrayList<>(nativeAdTypes);
    }

    public Builder setVideoOptions(VideoOptions videoOptions) {
      this.videoOptions = videoOptions;
      return this;
    }

    public NativeAdRequest build() {
      return new NativeAdRequest(adUnitId, nativeAdTypes, videoOptions);
    }
  }
}
