/*
 * Validated camera entry: construction throws unless id matches bridgeIdPattern and name is
 * non-blank, at most 100 characters, without control characters.
 */
package com.fenberix.app

data class BridgeCamera(
    val id: String,
    val name: String,
    val canStream: Boolean = true
) {
    init {
        require(id.matches(bridgeIdPattern))
        require(name.isNotBlank() && name.length <= 100)
        require(name.all { !it.isISOControl() })
    }
}
