/*
 * Models one stored CloudMaison connection as an immutable value that holds an identity, a set of
 * selected object names and credential strings. Its init block checks every field on every
 * construction, whether through create, rotate, withSelection or decode. Each copy method gets a
 * fresh random revision. replaceCloudMaisonConnection uses id plus revision as a compare-and-swap
 * guard on a list, and shared helpers bound text, list size and raw JSON input.
 */
package com.fenberix.app

import java.util.Collections
import java.util.LinkedHashSet
import java.util.Objects
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class CloudMaisonConnection(
    val id: String,
    val revision: String,
    val provider: CloudMaisonProvider,
    val label: String,
    selected: Set<String>,
    val accessToken: String,
    val refreshToken: String,
    val brokerCapability: String,
    val expiresAt: Long
) {
    /**
     * Copies the argument into an insertion-ordered set behind a read-only wrapper, so later
     * changes to the caller's set do not reach this connection.
     */
    val selected = Collections.unmodifiableSet(LinkedHashSet(selected))

    /**
     * Built only from provider key and id, so it stays the same across rotate and withSelection,
     * which keep the id and change only the revision.
     */
    val sourceKey: String get() = "cloud-maison:${provider.key}:$id"

    val layoutBase: String
        get() = "https://cloud-maison.example/${provider.key}/$id"

    /**
     * Returns a copy with new credentials under a new revision, while id, provider, label and
     * selection carry over; init then rechecks the new secrets.
     */
    fun rotate(
        accessToken: String,
        refreshToken: String,
        brokerCapability: String,
        expiresAt: Long
    ) = CloudMaisonConnection(
        id,
        fresh(),
        provider,
        label,
        selected,
        accessToken,
        refreshToken,
        brokerCapability,
        expiresAt
    )

    /**
     * Also issues a fresh revision, so a later replace that passes this old value as expected no
     * longer matches the stored entry.
     */
    fun withSelection(selected: Set<String>, label: String = this.label) = CloudMaisonConnection(
        id,
        fresh(),
        provider,
        label,
        selected,
        accessToken,
        refreshToken,
        brokerCapability,
        expiresAt
    )

    /**
     * Prints only the provider key and the selection count, leaving out tokens, id and label.
     */
    override fun toString() =
        "CloudMaisonConnection(provider=${provider.key}, objects=${selected.size}, redacted)"

    override fun equals(other: Any?) =
        other is CloudMaisonConnection && id == other.id && revision == other.revision &&
            provider == other.provider &&
            label == other.label && selected == other.selected && accessToken == other.accessToken &&
            refreshToken == other.refreshToken && brokerCapability == other.brokerCapability &&
            expiresAt == other.expiresAt

    override fun hashCode() = Objects.hash(
        id,
        revision,
        provider,
        label,
        selected,
        accessToken,
        refreshToken,
        brokerCapability,
        expiresAt
    )

    /**
     * The selection is written sorted, so equal sets built in different orders encode to identical
     * text; the 128 KiB limit counts UTF-8 bytes, not chars.
     */
    fun encode(): String {
        val value = JSONObject()
            .put("version", 1)
            .put("id", id)
            .put("revision", revision)
            .put("provider", provider.key)
            .put("label", label)
            .put("selected", JSONArray(selected.sorted()))
            .put("accessToken", accessToken)
            .put("refreshToken", refreshToken)
            .put("brokerCapability", brokerCapability)
            .put("expiresAt", expiresAt)
            .toString()
        require(value.toByteArray().size <= MAX_BYTES) { "CloudMaison connection too large" }
        return value
    }

    init {
        // Both must be exactly 32 lowercase hex characters, the shape fresh() produces from a UUID
        // with its dashes removed.
        require(HEX.matches(id) && HEX.matches(revision)) { "Invalid CloudMaison identity" }
        cloudMaisonText(label, 160, allowBlank = false)
        require(this.selected.size <= 100) { "Invalid CloudMaison selection" }
        this.selected.forEach { cloudMaisonText(it, 256, allowBlank = false) }
        // Secrets may be empty but are capped twice: 8192 chars, then 8192 UTF-8 bytes, because
        // non-ASCII text can pass the first bound and exceed the second.
        listOf(accessToken, refreshToken, brokerCapability).forEach {
            cloudMaisonText(it, 8192, allowBlank = true)
            require(it.toByteArray().size <= 8192) { "Invalid CloudMaison secret size" }
        }
        // A refresh token alone is not enough; access token or broker capability must be
        // non-blank.
        require(accessToken.isNotBlank() || brokerCapability.isNotBlank()) { "Missing CloudMaison access" }
        require(expiresAt in 0..253402300799L) { "Invalid CloudMaison expiry" }
    }

    companion object {
        private const val MAX_BYTES = 128 * 1024
        private val HEX = Regex("[0-9a-f]{32}")

        private fun fresh() = UUID.randomUUID().toString().replace("-", "")

        /**
         * Starts a connection with a random id and a random revision; with the defaults the access
         * token must be non-blank, since the broker capability is empty.
         */
        fun create(
            provider: CloudMaisonProvider,
            label: String,
            selected: Set<String>,
            accessToken: String,
            refreshToken: String = "",
            brokerCapability: String = "",
            expiresAt: Long = 0L
        ) = CloudMaisonConnection(
            fresh(),
            fresh(),
            provider,
            label,
            selected,
            accessToken,
            refreshToken,
            brokerCapability,
            expiresAt
        )

        private val FIELDS = setOf(
            "version", "id", "revision", "provider", "label", "selected", "accessToken",
            "refreshToken", "brokerCapability", "expiresAt"
        )

        /**
         * Any parse error, failed cast or failed require inside becomes the same
         * IllegalArgumentException, and the key set must equal FIELDS exactly, so a missing or
         * extra key fails.
         */
        fun decode(raw: String): CloudMaisonConnection = cloudMaisonInvalid {
            val value = cloudMaisonJson(raw, MAX_BYTES)
            require(value.keys().asSequence().toSet() == FIELDS)
            require(value.get("version") == 1)
            val selectedArray = (value.get("selected") as? JSONArray) ?: throw IllegalArgumentException()
            require(selectedArray.length() <= 100)
            val selectedValues = List(selectedArray.length()) { index ->
                (selectedArray.get(index) as? String) ?: throw IllegalArgumentException()
            }
            // Duplicates fail instead of being merged: ["a","a"] gives a list of size 2 but a set
            // of size 1.
            require(selectedValues.toSet().size == selectedValues.size)
            val expires = value.get("expiresAt")
            // Only integral JSON numbers pass; 1.5 parses to a non-integral type and is rejected.
            require(expires is Int || expires is Long)
            CloudMaisonConnection(
                value.text("id"),
                value.text("revision"),
                CloudMaisonProvider.fromKey(value.text("provider")),
                value.text("label"),
                selectedValues.toSet(),
                value.text("accessToken"),
                value.text("refreshToken"),
                value.text("brokerCapability"),
                (expires as Number).toLong()
            )
        }

        private fun JSONObject.text(key: String) =
            (get(key) as? String) ?: throw IllegalArgumentException()
    }
}

/**
 * Applies one change as a compare-and-swap and returns the new list, or null when a precondition
 * fails. With a null expected, next is appended only if fewer than 32 entries exist and no entry
 * has its id. Otherwise the entry with expected's id must still hold expected's provider and
 * revision. A non-null next must keep that id and provider with a different revision and replaces
 * the entry in place, while a null next removes it.
 */
fun replaceCloudMaisonConnection(
    current: List<CloudMaisonConnection>,
    expected: CloudMaisonConnection?,
    next: CloudMaisonConnection?
): List<CloudMaisonConnection>? {
    // A current list that breaks the size or unique-id rule throws instead of returning null.
    cloudMaisonList(current)
    if (expected == null) {
        if (next == null || current.size >= CloudMaisonConnectionCodec.MAX_CONNECTIONS) return null
        if (current.any { it.id == next.id }) return null
        return current + next
    }
    val index = current.indexOfFirst { it.id == expected.id }
    val actual = current.getOrNull(index) ?: return null
    // An expected read before another rotate changed the revision loses here, and the caller gets
    // null.
    if (actual.provider != expected.provider || actual.revision != expected.revision) return null
    if (next != null && (
        next.id != actual.id ||
            next.provider != actual.provider ||
            next.revision == actual.revision
        )
    ) return null
    val updated = current.toMutableList()
    if (next == null) updated.removeAt(index) else updated[index] = next
    return updated
}

internal fun cloudMaisonList(rows: List<CloudMaisonConnection>) {
    require(
        rows.size <= CloudMaisonConnectionCodec.MAX_CONNECTIONS &&
            rows.map { it.id }.distinct().size == rows.size
    ) { "Invalid CloudMaison connections" }
}

internal fun cloudMaisonText(value: String, maximum: Int, allowBlank: Boolean) {
    require(
        value.length <= maximum && (allowBlank || value.isNotBlank()) &&
            value.none { it.isISOControl() }
    ) { "Invalid CloudMaison text" }
    // Reject unpaired surrogates.
    var index = 0
    while (index < value.length) {
        when {
            value[index].isHighSurrogate() -> {
                require(
                    index + 1 < value.length && value[index + 1].isLowSurrogate()
                ) { "Invalid CloudMaison text" }
                index += 2
            }
            value[index].isLowSurrogate() -> throw IllegalArgumentException(
                "Invalid CloudMaison text"
            )
            else -> index++
        }
    }
}

internal fun cloudMaisonJson(raw: String, maximum: Int): JSONObject {
    // The char length is checked first as a cheaper bound, then the UTF-8 byte count.
    require(raw.length <= maximum && raw.toByteArray().size <= maximum)
    CloudMaisonJsonSyntax(raw).validate()
    val tokener = JSONTokener(raw)
    val value = tokener.nextValue() as? JSONObject ?: throw IllegalArgumentException()
    // Nothing may follow the top-level object.
    require(tokener.nextClean() == 0.toChar())
    return value
}

/**
 * Only Exception is caught, so Errors still propagate, and the original message is replaced.
 */
private inline fun <T> cloudMaisonInvalid(block: () -> T): T = try {
    block()
} catch (_: Exception) {
    throw IllegalArgumentException("Invalid CloudMaison data")
}
