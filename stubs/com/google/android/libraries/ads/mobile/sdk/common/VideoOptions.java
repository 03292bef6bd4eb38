/*
 * Stand-in for the Google Mobile Ads next-gen SDK
 * (com.google.android.libraries.ads.mobile.sdk:ads-mobile-sdk), which no registry here serves. It
 * holds only the members the app calls. It only holds the start-muted flag; no video is ever
 * played.
 */
package com.google.android.libraries.ads.mobile.sdk.common;

public final class VideoOptions {
  private final boolean startMuted;

  private VideoOptions(boolean startMuted) {
    this.startMuted = startMuted;
  }

  public static final class Builder {
    private boolean startMuted;

    public Builder setStartMuted(boolean startMuted) {
      this.startMuted = startMuted;
      return this;
    }

    public VideoOptions build() {
      return new VideoOptions(startMuted);
    }
  }
}
