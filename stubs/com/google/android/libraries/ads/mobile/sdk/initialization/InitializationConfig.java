/*
 * Stand-in for the Google Mobile Ads next-gen SDK
 * (com.google.android.libraries.ads.mobile.sdk:ads-mobile-sdk), which no registry here serves. It
 * holds only the members the app calls. It only carries the application id; nothing reads it, as
 * no ad service is started.
 */
package com.google.android.libraries.ads.mobile.sdk.initialization;

public final class InitializationConfig {
  private final String applicationId;
  private final boolean mediationAdapterInitializationDisabled;

  private InitializationConfig(
      String applicationId, boolean mediationAdapterInitializationDisabled) {
    this.applicationId = applicationId;
    this.mediationAdapterInitializationDisabled = mediationAdapterInitializationDisabled;
  }

  public static final class Builder {
    private final String applicationId;
    private boolean mediationAdapterInitializationDisabled;

    public Builder(String applicationId) {
      this.applicationId = applicationId;
    }

    public Builder disableMediationAdapterInitialization() {
      mediationAdapterInitializationDisabled = true;
      return this;
    }

    public InitializationConfig build() {
      return new InitializationConfig(applicationId, mediationAdapterInitializationDisabled);
    }
  }
}
