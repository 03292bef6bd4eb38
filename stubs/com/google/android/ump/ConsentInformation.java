/*
 * Stand-in for the User Messaging Platform (com.google.android.ump:user-messaging-platform), which
 * no registry here serves. It holds only the members the app calls. No consent service is asked:
 * an info update succeeds at once with consent not required, canRequestAds() answers false because
 * no consent was obtained, and privacy options are not required.
 */
package com.google.android.ump;

import android.app.Activity;

public final class ConsentInformation {

  public enum PrivacyOptionsRequirementStatus {
    NOT_REQUIRED,
    REQUIRED
  }

  public interface OnConsentInfoUpdateSuccessListener {
    void onConsentInfoUpdateSuccess();
  }

  public interface OnConsentInfoUpdateFailureListener {
    void onConsentInfoUpdateFailure(FormError error);
  }

  ConsentInformation() {}

  /** Succeeds at once, on the calling thread, without any network request. */
  public void requestConsentInfoUpdate(
      Activity activity,
      ConsentRequestParameters parameters,
      OnConsentInfoUpdateSuccessListener onSuccess,
      OnConsentInfoUpdateFailureListener onFailure) {
    onSuccess.onConsentInfoUpdateSuccess();
  }

  public boolean canRequestAds() {
    return false;
  }

  public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
    return PrivacyOptionsRequirementStatus.NOT_REQUIRED;
  }
}
