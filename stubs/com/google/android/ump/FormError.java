/*
 * Stand-in for the User Messaging Platform (com.google.android.ump:user-messaging-platform), which
 * no registry here serves. It holds only the members the app calls. It only carries a message; the
 * stand-in reports one when the privacy options form is asked for, since none is required.
 */
package com.google.android.ump;

public final class FormError {
  private final String message;

  public FormError(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return "FormError: " + message;
  }
}
