/*
 * Stand-in for the Google Mobile Ads next-gen SDK
 * (com.google.android.libraries.ads.mobile.sdk:ads-mobile-sdk), which no registry here serves. It
 * holds only the members the app calls. It is only a type passed from NativeAd to MediaView;
 * nothing implements it here, as no ad is ever delivered.
 */
package com.google.android.libraries.ads.mobile.sdk.nativead;

public interface MediaContent {}
