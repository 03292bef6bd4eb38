/*
 * String codes for Drive backup failure kinds; values lists every accepted code, including the
 * empty string.
 */
package com.fenberix.app

object DriveBackupError {
    const val AUTH = "auth"
    const val NETWORK = "network"
    const val LOCAL = "local"
    const val CLEANUP = "cleanup"
    const val STORAGE = "storage"
    const val CANCELLED = "cancelled"
    internal val values = setOf("", AUTH, NETWORK, LOCAL, CLEANUP, STORAGE, CANCELLED)
}
