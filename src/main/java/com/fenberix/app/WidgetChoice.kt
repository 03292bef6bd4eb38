/*
 * Holds a widget key and name; toString prints neither value.
 */
package com.fenberix.app

data class WidgetChoice(val key: String, val name: String) {
    override fun toString(): String = "WidgetChoice([private])"
}
