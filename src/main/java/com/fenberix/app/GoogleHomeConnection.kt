package com.fenberix.app

import java.util.Collections
import java.util.LinkedHashSet
import org.json.JSONArray
import org.json.JSONObject

/**
 * The saved Google Home source: one home (structure id) and the objects chosen in it, as
 * GoogleHomeSelection leaves them (at most 30 ids that validGoogleHomeEntity accepts).
 */
internal class GoogleHomeConnection(
    val id: String,
    val home: String,
    selected: Set<String>,
) {
    /** Copied and wrapped, so later changes to the caller's set cannot reach this object. */
    val selected: Set<String> = Collections.unmodifiableSet(LinkedHashSet(selected))

    val sourceKey: String get() = "google-home:$id"

    init {
        require(HEX.matches(id)) { "Invalid Google Home identity" }
        require(home.isNotBlank() && home.length <= 1024 && home.none(Char::isISOControl)) { "Invalid Google Home home" }
        require(this.selected.size <= 30 && this.selected.all(::validGoogleHomeEntity)) { "Invalid Google Home selection" }
    }

    override fun equals(other: Any?) =
        other is GoogleHomeConnection && id == other.id && home == other.home && selected == other.selected

    override fun hashCode() = listOf(id, home, selected).hashCode()

    /** The home id is left out. */
    override fun toString() = "GoogleHomeConnection(objects=${selected.size}, redacted)"

    companion object {
        private val HEX = Regex("[0-9a-f]{32}")

        /**
         * Reads {"version": 1, "id", "home", "selected": [...]}; the keys must match exactly and
         * duplicate ids are rejected.
         */
        fun decode(root: JSONObject): GoogleHomeConnection {
            backupKeys(root, setOf("version", "id", "home", "selected"))
            require(root.get("version") == 1)
            val array = root.get("selected") as? JSONArray ?: throw IllegalArgumentException()
            val ids = List(array.length()) { index -> array.get(index) as? String ?: throw IllegalArgumentException() }
            require(ids.toSet().size == ids.size)
            return GoogleHomeConnection(
                root.get("id") as? String ?: throw IllegalArgumentException(),
                root.get("home") as? String ?: throw IllegalArgumentException(),
                ids.toSet(),
            )
        }
    }
}
