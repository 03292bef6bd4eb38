/*
 * Describes one downloadable APK release: its version, asset file name and download address.
 */
package com.fenberix.app

internal data class ApkRelease(
    val version: String,
    val assetName: String,
    val downloadUrl: String
)
