/*
 * Stand-in for the User Messaging Platform (com.google.android.ump:user-messaging-platform), which
 * no registry here serves. It holds only the members the app calls. It carries no settings, as no
 * consent service is asked.
 */
package com.google.android.ump;

public final class ConsentRequestParameters {

  private ConsentRequestParameters() {}

  public static final class Builder {
    public ConsentRequestParameters build() {
      return new ConsentRequestParameters();
    }
  }
}
