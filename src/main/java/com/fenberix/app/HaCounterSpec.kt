/*
 * Holds a counter tile's settings (type, state, format and entity ids) and converts them to and
 * from a versioned JSON string of at most 2000 characters. decode returns null on any parse or
 * check failure. It also returns null for any spec that encode would reject, so every decoded spec
 * is valid.
 */
package com.fenberix.app

import org.json.JSONArray
import org.json.JSONObject

data class HaCounterSpec(
    val type: String,
    val state: String,
    val format: String,
    val ids: List<String>,
) {
    /**
     * ids must hold 1 to 30 distinct entries. Each must pass validHaDashboardEntity, and its text
     * before the first '.' must equal haCounterDomain(type); an id with no '.' is compared whole.
     */
    val valid: Boolean
        get() = type in haCounterTypes && state in haCounterStates(type) &&
            format in haCounterFormats && ids.size in 1..<31 &&
            ids.distinct().size == ids.size &&
            ids.all { id -> validHaDashboardEntity(id) && id.substringBefore('.') == haCounterDomain(type) }

    fun encode(): String {
        // Throws IllegalArgumentException, so call this only on a spec whose valid is true.
        require(valid)
        val json = JSONObject()
            .put("version", 1)
            .put("type", type)
            .put("state", state)
            .put("format", format)
            .put("ids", JSONArray(ids))
            .toString()
        require(json.length <= 2000)
        return json
    }

    companion object {
        fun decode(body: String?): HaCounterSpec? = runCatching {
            require(body != null && body.length <= 2000)
            val json = JSONObject(body)
            require(json.getInt("version") == 1)
            val idArray = json.getJSONArray("ids")
            require(idArray.length() in 1..<31)
            HaCounterSpec(
                type = json.getString("type"),
                state = json.getString("state"),
                format = json.getString("format"),
                ids = (0 until idArray.length()).map { index -> idArray.getString(index) },
            ).also(HaCounterSpec::encode)
        }.getOrNull()
    }
}
