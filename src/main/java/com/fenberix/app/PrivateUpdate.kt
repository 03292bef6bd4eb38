/*
 * Holds one release APK's version, API asset URL and expected SHA-256 hex digest.
 */
package com.fenberix.app

internal data class PrivateUpdate(
    val version: String,
    val assetUrl: String,
    val sha256: String,
)
