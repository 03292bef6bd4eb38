/*
 * Holds drive backup settings and status, and its toString hides every field, including the
 * account and password.
 */
package com.fenberix.app

data class DriveBackupState(
  val account: String = "",
  val password: String = "",
  val automatic: Boolean = false,
  val weekly: Boolean = false,
  val wifiOnly: Boolean = true,
  val lastSuccess: Long = 0,
  val error: String = "",
  val generation: Long = 0,
) {
  override fun toString() = "DriveBackupState([redacted])"
}
