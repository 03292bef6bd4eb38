/*
 * Carries one camera's key, name, source, flags and categories for arrangement.
 */
package com.fenberix.app

data class CameraArrangementRow(
    val key: String,
    val name: String,
    val source: CameraSource,
    val enabled: Boolean,
    val visible: Boolean,
    val categories: String = ""
)
