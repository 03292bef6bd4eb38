/*
 * Holds one recording's start and end date objects, optional file name and stream, checking stream
 * and name when built.
 */
package com.fenberix.app

import org.json.JSONObject

class ReolinkClip(
    val start: JSONObject,
    val end: JSONObject,
    val name: String?,
    val stream: String
) {
    init {
        require(stream in setOf("main", "sub"))
        if (name != null) validateReolinkFile(name)
    }
    override fun toString() = "ReolinkClip([redacted])"
}
