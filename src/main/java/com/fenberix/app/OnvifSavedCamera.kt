/*
 * Holds a saved camera's connection settings, and toString hides every field, credentials
 * included.
 */
package com.fenberix.app

data class OnvifSavedCamera(
    val id: String,
    val name: String,
    val endpoint: String,
    val credentials: OnvifCredentials,
    val profileToken: String? = null,
) {
    override fun toString() = "OnvifSavedCamera([redacted])"
}
