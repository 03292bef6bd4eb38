/*
 * Camera record whose constructor rejects ids outside 1–160 characters of letters, digits or
 * `_.:-`, and names that are blank, longer than 160 characters or contain control characters.
 */
package com.fenberix.app

data class ScryptedCamera(
    val id: String,
    val name: String,
    val available: Boolean = true,
    val canSnapshot: Boolean = true,
    val canStream: Boolean = true
) {
    init {
        require(id.matches(Regex("[a-zA-Z0-9_.:-]{1,160}")))
        require(name.isNotBlank() && name.length <= 160 && name.all { !it.isISOControl() })
    }
}
