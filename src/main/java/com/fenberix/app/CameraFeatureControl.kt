package com.fenberix.app

/**
 * Private to this file, so only code here can create it.
 */
private data class CameraFeatureControl(
    val title: String,
    val detail: String,
    val feature: String,
    val enabled: Boolean?
)
