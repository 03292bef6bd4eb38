/*
 * Reports an update check: availability, a message, optional version, asset, download and private
 * asset details.
 */
package com.fenberix.app

internal data class NativeUpdateResult(
    val available: Boolean,
    val message: String,
    val latestVersion: String?,
    val assetName: String?,
    val downloadUrl: String?,
    val privateAsset: PrivateUpdate? = null,
)
