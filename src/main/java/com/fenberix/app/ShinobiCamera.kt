/*
 * Camera record that rejects blank, control-character or over-160-character names when
 * constructed.
 */
package com.fenberix.app

data class ShinobiCamera(val id: String, val name: String, val canStream: Boolean = true) {
    init {
        shinobiId(id)
        require(name.isNotBlank() && name.length <= 160 && name.none(Char::isISOControl))
    }
}
