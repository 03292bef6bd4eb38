/*
 * Packs a TV configuration, its camera catalog and appearance settings into one size-limited JSON
 * envelope, reads such envelopes back, and folds received parts into local ones. select builds a
 * transfer from a chosen set of arrangement keys, encode writes it, and decode checks the
 * envelope's shape and cross-field rules. mergeConfig and mergeCatalog then combine a decoded part
 * with the existing one. Both select and mergeConfig round-trip the configuration they build
 * through its own encode and decode before returning it.
 */
package com.fenberix.app

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Any part may be null, but decode accepts only envelopes carrying a config or an appearance, and
 * it rejects a catalog without a config.
 */
data class ConfigurationTransfer(
    val config: TvConfiguration?,
    val catalog: CameraCatalog?,
    val appearance: Map<String, Any>?
) {
    /**
     * Each part is nested as a JSON object or an explicit JSON null under a version field of 1.
     * The config goes through its own UTF-8 encoding, and the appearance is passed through
     * TransferAppearance.validate first. Output over MAX_BYTES throws IllegalArgumentException
     * rather than being truncated.
     */
    fun encode(): ByteArray {
        val root = JSONObject().put("transfer", 1)
            .put("config", config?.let { JSONObject(String(it.encode(), Charsets.UTF_8)) } ?: JSONObject.NULL)
            .put("catalog", catalog?.let { JSONObject(it.encode()) } ?: JSONObject.NULL)
            .put("appearance", appearance?.let { JSONObject(TransferAppearance.validate(it)) } ?: JSONObject.NULL)
        return root.toString().toByteArray(Charsets.UTF_8).also { require(it.size <= MAX_BYTES) }
    }

    /**
     * Replaces the data-class toString so the contents, which include connection tokens, are not
     * printed.
     */
    override fun toString() = "ConfigurationTransfer([redacted])"

    companion object {
        /**
         * 512 KiB, i.e. 524288 bytes, enforced on both encode and decode.
         */
        internal const val MAX_BYTES = 512 * 1024

        fun decode(bytes: ByteArray): ConfigurationTransfer {
            // The lower bound of 2 is the length of the smallest JSON object, "{}".
            require(bytes.size in 2..MAX_BYTES)
            val root = JSONObject(String(bytes, Charsets.UTF_8))
            // A bare configuration without the transfer envelope
            if (!root.has("transfer")) return ConfigurationTransfer(TvConfiguration.decode(bytes), null, null)
            // The envelope must be version 1 and carry exactly these four keys. Absent parts are
            // still present as JSON null, so a missing or extra key fails.
            require(root.getInt("transfer") == 1)
            require(root.keys().asSequence().toSet() == setOf("transfer", "config", "catalog", "appearance"))
            val config = if (root.isNull("config")) {
                null
            } else {
                // Kotlin's toByteArray defaults to UTF-8, matching how encode produced this text.
                TvConfiguration.decode(root.getJSONObject("config").toString().toByteArray())
            }
            val catalog = if (root.isNull("catalog")) null else CameraCatalog.decode(root.getJSONObject("catalog").toString())
            val appearance = if (root.isNull("appearance")) {
                null
            } else {
                val appearanceJson = root.getJSONObject("appearance")
                // Values arrive as org.json types, so nested objects stay JSONObject/JSONArray and
                // nulls stay JSONObject.NULL before validation.
                TransferAppearance.validate(appearanceJson.keys().asSequence().associateWith { appearanceJson.get(it) })
            }
            require(config != null || appearance != null)
            require(catalog == null || config != null)
            return ConfigurationTransfer(config, catalog, appearance)
        }

        fun select(
            source: TvConfiguration,
            catalog: CameraCatalog,
            keys: Set<String>,
            appearance: Map<String, Any>?,
            includeCameras: Boolean,
            includeCategories: Boolean = true
        ): ConfigurationTransfer {
            // Without cameras only the appearance is sent. The require runs after validate, so a
            // null appearance throws here.
            if (!includeCameras) {
                return ConfigurationTransfer(null, null, appearance?.let(TransferAppearance::validate)).also { require(appearance != null) }
            }
            // Every key, not only Frigate ones, must parse as a three-element JSON array. Frigate
            // keys are read as [\"frigate\", baseUrl, camera], and the third element goes into
            // that server's selection set.
            require(keys.isNotEmpty() && keys.size <= 500)
            val parsed = keys.map { key -> JSONArray(key).also { require(it.length() == 3) } }
            // Providers are cut down to the selected keys. Home Assistant and Scrypted connections
            // become null when no camera survives. order keeps the source order for known keys,
            // then appends any remaining keys.
            val selected = TvConfiguration(
                frigate = source.frigate.filter { server -> parsed.any { it.getString(0) == "frigate" && it.getString(1) == server.baseUrl } },
                onvif = source.onvif.filter { CameraArrangement.key("onvif", "", it.id) in keys },
                ha = source.ha?.let { ha ->
                    HomeAssistantConnection(
                        ha.baseUrl,
                        ha.token,
                        ha.cameras.filter { CameraArrangement.key("ha", ha.baseUrl, it.entityId) in keys },
                        ha.localRoute
                    ).takeIf { it.cameras.isNotEmpty() }
                },
                order = (source.order.filter { it in keys } + keys).distinct(),
                hidden = source.hidden.intersect(keys),
                ip = source.ip.filter { CameraArrangement.key("ip", "", it.id) in keys },
                selection = source.frigate.filter { server -> parsed.any { it.getString(0) == "frigate" && it.getString(1) == server.baseUrl } }
                    .associate { server -> server.baseUrl to parsed.filter { it.getString(0) == "frigate" && it.getString(1) == server.baseUrl }.map { it.getString(2) }.toSet() },
                scrypted = source.scrypted?.let { server ->
                    ScryptedConnection(
                        server.endpoint,
                        server.token,
                        server.certificatePin,
                        server.cameras.filter { CameraArrangement.key("scrypted", server.endpoint, it.id) in keys }
                    ).takeIf { it.cameras.isNotEmpty() }
                },
                shinobi = source.shinobi?.let { server ->
                    server.selected(server.cameras.filter {
                        CameraArrangement.key("shinobi", server.endpoint, it.id) in keys
                    })?.takeIf { it.cameras.isNotEmpty() }
                }
            )
            // With includeCategories false every label loses its categories, so selectedCategories
            // is empty and no category is sent.
            val labels = catalog.labels.filterKeys(keys::contains)
                .mapValues { (_, label) -> if (includeCategories) label else label.copy(categories = emptySet()) }
            val selectedCategories = labels.values.flatMap { it.categories }.toSet()
            return ConfigurationTransfer(
                TvConfiguration.decode(selected.encode()),
                CameraCatalog(catalog.categories.filter { it.id in selectedCategories }, labels),
                appearance?.let(TransferAppearance::validate)
            )
        }

        /**
         * Refuses to merge when a single-server provider points at a different server, or when an
         * ONVIF or IP camera id is reused for a different endpoint or URL.
         */
        fun mergeConfig(old: TvConfiguration, incoming: TvConfiguration): TvConfiguration {
            require(old.ha == null || incoming.ha == null || old.ha.baseUrl == incoming.ha.baseUrl)
            require(old.scrypted == null || incoming.scrypted == null || old.scrypted.endpoint == incoming.scrypted.endpoint)
            require(old.shinobi == null || incoming.shinobi == null ||
                (old.shinobi.endpoint == incoming.shinobi.endpoint && old.shinobi.group == incoming.shinobi.group))
            require(incoming.onvif.all { camera -> old.onvif.none { it.id == camera.id && it.endpoint != camera.endpoint } })
            require(incoming.ip.all { camera -> old.ip.none { it.id == camera.id && it.url != camera.url } })

            // Frigate servers match by baseUrl. A match takes the incoming settings but keeps the
            // local id and legacy flag. A new server gets a random UUID if its id collides, and
            // keeps legacy only when no listed server is legacy.
            val frigate = old.frigate.toMutableList().apply {
                incoming.frigate.forEach { server ->
                    val currentIndex = indexOfFirst { it.baseUrl == server.baseUrl }
                    if (currentIndex >= 0) {
                        this[currentIndex] = server.copy(id = this[currentIndex].id, legacy = this[currentIndex].legacy)
                    } else {
                        val id = if (any { it.id == server.id }) UUID.randomUUID().toString() else server.id
                        add(server.copy(id = id, legacy = server.legacy && none { it.legacy }))
                    }
                }
            }
            // associateBy keeps the last value per key at the first key's position, so incoming
            // entries replace old ones in place and new ones are appended. Example: old [a1,b1]
            // plus incoming [b2,c2] gives [a1,b2,c2].
            fun <T> List<T>.merge(other: List<T>, key: (T) -> String): List<T> =
                (this + other).associateBy(key).values.toList()
            val selection = frigate.mapNotNull { server ->
                val inOld = old.frigate.any { it.baseUrl == server.baseUrl }
                val inIncoming = incoming.frigate.any { it.baseUrl == server.baseUrl }
                val left = old.selection[server.baseUrl]
                val right = incoming.selection[server.baseUrl]
                // A side that has the server but no selection entry makes the merged server have
                // no entry. Otherwise the sets are unioned: old {x} and incoming {y} give {x,y}.
                if ((inOld && left == null) || (inIncoming && right == null)) null
                else server.baseUrl to (left.orEmpty() + right.orEmpty())
            }.toMap()
            val merged = TvConfiguration(
                frigate = frigate,
                onvif = old.onvif.merge(incoming.onvif) { it.id },
                order = (old.order + incoming.order).distinct(),
                hidden = old.hidden + incoming.hidden,
                ip = old.ip.merge(incoming.ip) { it.id },
                selection = selection,
                ha = if (old.ha != null && incoming.ha != null) {
                    // When both sides have a connection, the incoming URL, token and route win,
                    // and cameras merge by entityId with incoming entries taking precedence.
                    HomeAssistantConnection(
                        incoming.ha.baseUrl,
                        incoming.ha.token,
                        old.ha.cameras.merge(incoming.ha.cameras) { it.entityId },
                        incoming.ha.localRoute
                    )
                } else {
                    incoming.ha ?: old.ha
                },
                scrypted = if (old.scrypted != null && incoming.scrypted != null) {
                    ScryptedConnection(
                        incoming.scrypted.endpoint,
                        incoming.scrypted.token,
                        incoming.scrypted.certificatePin,
                        old.scrypted.cameras.merge(incoming.scrypted.cameras) { it.id }
                    )
                } else {
                    incoming.scrypted ?: old.scrypted
                },
                shinobi = if (old.shinobi != null && incoming.shinobi != null) {
                    incoming.shinobi.selected(old.shinobi.cameras.merge(incoming.shinobi.cameras) { it.id })
                } else {
                    incoming.shinobi ?: old.shinobi
                },
                includesCompanionProviders = old.includesCompanionProviders || incoming.includesCompanionProviders,
            )
            return TvConfiguration.decode(merged.encode())
        }

        /**
         * Incoming categories match existing ones by case-insensitive name and reuse that id.
         * Unmatched names are added under their own id, or under a fresh UUID if that id is taken.
         * The categories map translates each incoming id to its local id.
         */
        fun mergeCatalog(old: CameraCatalog, incoming: CameraCatalog): CameraCatalog {
            var merged = old
            val categories = linkedMapOf<String, String>()
            incoming.categories.forEach { category ->
                val sameName = merged.categories.firstOrNull { it.name.equals(category.name, true) }
                val id = sameName?.id ?: if (merged.categories.any { it.id == category.id }) UUID.randomUUID().toString() else category.id
                if (sameName == null) merged = merged.add(id, category.name)
                categories[category.id] = id
            }
            incoming.labels.forEach { (key, label) ->
                val current = merged.labels[key]
                // A blank incoming alias keeps the current alias. Categories are the union of the
                // current ones and the translated incoming ones.
                val alias = label.alias.ifBlank { current?.alias.orEmpty() }
                merged = merged.label(
                    key,
                    alias,
                    (current?.categories.orEmpty() + label.categories.map { categories.getValue(it) })
                )
            }
            return merged
        }
    }
}
