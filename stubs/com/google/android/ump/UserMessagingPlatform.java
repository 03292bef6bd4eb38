/*
 * Stand-in for the User Messaging Platform (com.google.android.ump:user-messaging-platform), which
 * no registry here serves. It holds only the members the app calls. No form is ever shown: the
 * consent form is not required, so its listener is called at once with no error, and the privacy
 * options form is not required either, so its listener is called at once with a FormError.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {

  public interface OnConsentFormDismissedListener {
    void onConsentFormDismissed(FormError error);
  }

  private static final ConsentInformation CONSENT_INFORMATION = new ConsentInformation();

  private UserMessagingPlatform() {}

  public static ConsentInformation getConsentInformation(Context context) {
    return CONSENT_INFORMATION;
  }

  public static void loadAndShowConsentFormIfRequired(
      Activity activity, OnConsentFormDismissedListener listener) {
    listener.onConsentFormDismissed(null);
  }

  public static void showPrivacyOptionsForm(
      Activity activity, OnConsentFormDismissedListener listener) {
    listener.onConsentFormDismissed(
        new FormError("Privacy options are not required; no form is available in this build."));
  }
}
