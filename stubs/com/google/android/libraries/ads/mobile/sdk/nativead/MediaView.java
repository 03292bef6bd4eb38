/*
 * Stand-in for the Google Mobile Ads next-gen SDK
 * (com.google.android.libraries.ads.mobile.sdk:ads-mobile-sdk), which no registry here serves. It
 * holds only the members the app calls. It is a plain FrameLayout that holds the media content and
 * scale type set on it; it renders nothing.
 */
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MediaView extends FrameLayout {
  private MediaContent mediaContent;
  private ImageView.ScaleType imageScaleType;

  public MediaView(Context context) {
    super(context);
  }

  public void setMediaContent(MediaContent mediaContent) {
    this.mediaContent = mediaContent;
  }

  public void setImageScaleType(ImageView.ScaleType scaleType) {
    this.imageScaleType = scaleType;
  }
}
