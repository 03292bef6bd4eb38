/*
 * Turns the whole app state into one versioned JSON byte array and rebuilds it from one, with
 * strict checks. encode picks a format version from the optional parts that are present, nests
 * each component's own encoding and refuses output over AppBackup.MAX_BYTES. decode checks the
 * version first, then the allowed key set for that version, then the format name, and then decodes
 * each section. summary derives the counts shown for a backup.
 */
package com.fenberix.app

import org.json.JSONObject

data class AppBackupState(
    val config: TvConfiguration,
    val catalog: CameraCatalog,
    val appearance: Map<String, Any>,
    val bridges: List<BridgeConnection>,
    val dashboards: Map<String, String>,
    val reviews: EventReviews = EventReviews(),
    val duplicates: MaisonDuplicateState? = null
) {
    /**
     * Returns a fixed text so printing the state never shows config, bridges or dashboards.
     */
    override fun toString(): String = "AppBackupState([redacted])"

    fun encode(): ByteArray {
        // Duplicates force version 3 even with no reviews. Without them, no review entries gives 1
        // and any entries give 2, so two reviews and no duplicates encode as version 2.
        val version = when {
            duplicates != null -> 3
            reviews.entries.isEmpty() -> 1
            else -> 2
        }
        val root = JSONObject()
            .put("format", "fenberix-backup")
            .put("version", version)
            .put("config", JSONObject(String(config.encode(), Charsets.UTF_8)))
            .put("catalog", JSONObject(catalog.encode()))
            .put("appearance", JSONObject(TransferAppearance.validate(appearance)))
            .put("bridges", backupBridgeJson(bridges))
            .put("dashboards", JSONObject(dashboards))
        // Writes reviews for versions 2 and 3, because decode reads the "reviews" key for both.
        if (duplicates != null || reviews.entries.isNotEmpty()) root.put("reviews", JSONObject(String(reviews.encode(), Charsets.UTF_8)))
        duplicates?.let { root.put("maisonDuplicates", JSONObject(it.encode())) }
        // The size check runs on the final bytes, and require throws IllegalArgumentException when
        // they are too large.
        return root.toString().toByteArray(Charsets.UTF_8).also { require(it.size <= AppBackup.MAX_BYTES) }
    }

    fun summary(): BackupSummary {
        // The set removes duplicate keys, so a camera found in several sources is counted once.
        val frigate = LinkedHashSet<String>()
        // Arrangement keys are JSON arrays; keep the three-part ones that start with "frigate".
        (config.order + config.hidden + catalog.labels.keys).forEach { key -> if (key.length <= 4096) runCatching { backupJson("{\"key\":$key}".toByteArray(), 8192).optJSONArray("key") }.getOrNull()?.let { parts -> if (parts.length() == 3 && parts.optString(0) == "frigate") frigate.add(key) } }
        config.selection.forEach { (host, cameras) -> cameras.forEach { frigate.add(CameraArrangement.key("frigate", host, it)) } }
        // ha, scrypted and shinobi each add one target only when they are non-null.
        val targets = config.frigate.size + config.onvif.size + config.ip.size + bridges.size + listOfNotNull(config.ha, config.scrypted, config.shinobi).size
        val cameras = frigate.size + config.onvif.size + config.ip.size + (config.ha?.cameras?.size ?: 0) + (config.scrypted?.cameras?.size ?: 0) + (config.shinobi?.cameras?.size ?: 0) + bridges.sumOf { it.cameras.size }
        return BackupSummary(targets, cameras, dashboards.size, reviews.entries.size, reviews.entries.count { it.note.isNotBlank() })
    }

    companion object {
        fun decode(bytes: ByteArray): AppBackupState {
            val root = backupJson(bytes)
            // Only values equal to the integers 1, 2 or 3 pass, so a string "2" is rejected.
            val version = root.get("version")
            require(version == 1 || version == 2 || version == 3)
            // Any key outside the set allowed for this version fails, for example "reviews" in a
            // version 1 backup.
            backupKeys(
                root,
                setOf("format", "version", "config", "catalog", "appearance", "bridges", "dashboards") +
                    when (version) { 3 -> setOf("reviews", "maisonDuplicates"); 2 -> setOf("reviews"); else -> emptySet() }
            )
            require(root.getString("format") == "fenberix-backup")
            val reviews = if (version == 2 || version == 3) EventReviews.decode(root.getJSONObject("reviews")) else EventReviews()
            val maison = if (version == 3) root.getJSONObject("maisonDuplicates").let { json ->
                require(json.get("version") is Int && json.get("version") == 1)
                backupMaisonDuplicates(json.toString())
            } else null
            // Decoded configs always have includesCompanionProviders set to true.
            val config = TvConfiguration.decode(root.getJSONObject("config").toString().toByteArray()).copy(includesCompanionProviders = true)
            val catalog = CameraCatalog.decode(root.getJSONObject("catalog").toString())
            val appearanceJson = root.getJSONObject("appearance")
            val appearance = TransferAppearance.validate(appearanceJson.keys().asSequence().associateWith(appearanceJson::get))
            val bridges = backupReadBridges(root.getJSONArray("bridges"))
            val dashboardsJson = root.getJSONObject("dashboards")
            // Allows at most 384 dashboards.
            require(dashboardsJson.length() <= 384)
            val dashboards = dashboardsJson.keys().asSequence().associateWith {
                require(backupDashboardKey.matches(it))
                val value = dashboardsJson.get(it) as? String ?: error("Invalid backup dashboard")
                // The key's last character must be a digit, because digitToInt throws on any other
                // character.
                val document = backupDashboard(value, it.last().digitToInt())
                // Rejects a dashboard under a "v9-" key when its content needs counter storage.
                if (it.startsWith("v9-")) require(!haNeedsCounterStorage(document)) { "Newer dashboard content requires v10" }
                value
            }
            // Keys are compared by the part after the first '-', so "v9-x" and "v10-x" would
            // clash.
            require(dashboards.keys.map { it.substringAfter('-') }.distinct().size == dashboards.size) { "Duplicate logical dashboard" }
            return AppBackupState(config, catalog, appearance, bridges, dashboards, reviews, maison)
        }
    }
}
