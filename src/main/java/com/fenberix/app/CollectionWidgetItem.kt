/*
 * Immutable widget entry tied to a source key, holding optional image bytes, capture time, event
 * and an access fingerprint.
 */
package com.fenberix.app

internal data class CollectionWidgetItem(
    val key: String,
    val name: String,
    val jpeg: ByteArray? = null,
    val at: Long = 0,
    val event: NativeEvent? = null,
    val access: String = ""
) {
    /**
     * Returns a fixed string, so no field shows up in string output.
     */
    override fun toString() = "CollectionWidgetItem([private])"
}
