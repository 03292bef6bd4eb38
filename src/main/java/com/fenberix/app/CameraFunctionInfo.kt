package com.fenberix.app

/**
 * error defaults to null, so callers may leave it out.
 */
data class CameraFunctionInfo(
    val function: CameraFunction,
    val state: CameraFunctionState,
    val detail: Int,
    val error: Throwable? = null
)
