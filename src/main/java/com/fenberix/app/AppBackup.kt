/*
 * Captures the app's settings, camera catalog, bridges, dashboards, event reviews and duplicate
 * choices as one encoded snapshot, and merges an incoming snapshot back into local storage. Every
 * public entry point holds the shared configuration monitor and first calls
 * AppBackupTransaction.recover, so state left by an interrupted restore is handled before anything
 * is read. A restore reads the current state, merges it with mergeAppBackup, then re-encodes and
 * validates the result. It then queues one write for each store that changed, along with the files
 * and preference keys that write touches, and hands them all to a single transaction commit.
 */
package com.fenberix.app

import android.content.Context

object AppBackup {
    const val MAX_BYTES = 16 * 1024 * 1024

    /**
     * Because this is the same monitor as ConfigurationAccess, backups and restores are serialized
     * with any other code that synchronizes on it.
     */
    private val lock = ConfigurationAccess.monitor

    fun capture(context: Context): ByteArray = synchronized(lock) {
        val transaction = AppBackupTransaction(context)
        transaction.recover()
        // The encoded bytes are decoded again by validate, so a snapshot that cannot be read back
        // throws here instead of being returned.
        read(context).encode().also(::validate)
    }

    fun validate(bytes: ByteArray): BackupSummary =
        AppBackupState.decode(bytes).summary()

    fun recover(context: Context) = synchronized(lock) {
        AppBackupTransaction(context).recover()
    }

    fun restore(context: Context, bytes: ByteArray) = restoreWith(context, bytes) { }

    /**
     * beforeWrite is passed unchanged to the transaction; restore supplies a no-op.
     */
    internal fun restoreWith(
        context: Context,
        bytes: ByteArray,
        beforeWrite: (Int) -> Unit
    ) = synchronized(lock) {
        AppBackupTransaction(context).recover()
        val incoming = AppBackupState.decode(bytes)
        val current = read(context)
        val updated = mergeAppBackup(current, incoming)
        val prepared = updated.encode()
        validate(prepared)
        // The encoded copy is needed only for the check, so its contents are overwritten with
        // zeros once it passes.
        prepared.fill(0)
        // writes run later inside the transaction; recoverable names the files and namespaces maps
        // each preferences file to the keys it gets, so the transaction can recover them.
        val writes = mutableListOf<() -> Unit>()
        val recoverable = mutableSetOf<String>()
        val namespaces = mutableMapOf<String, Set<String>>()

        // Config is compared by its encoded bytes, and the live file is listed together with its
        // .bak and .new siblings.
        if (!current.config.encode().contentEquals(updated.config.encode())) {
            recoverable += listOf(
                "tv-config.enc",
                "tv-config.enc.bak",
                "tv-config.enc.new"
            )
            writes += { TvConfigurationStore(context).save(updated.config) }
        }
        if (backupBridgeJson(current.bridges).toString() !=
            backupBridgeJson(updated.bridges).toString()
        ) {
            recoverable += listOf(
                "bridge-connections.enc",
                "bridge-connections.enc.bak",
                "bridge-connections.enc.new"
            )
            writes += { BridgeStore(context).save(updated.bridges) }
        }
        // The catalog is tracked as the "catalog" key in the "camera-catalog" namespace rather
        // than as files.
        if (current.catalog != updated.catalog) {
            namespaces["camera-catalog"] = setOf("catalog")
            writes += { CameraCatalogStore(context).update { updated.catalog } }
        }
        if (current.reviews != updated.reviews) {
            val eventReviewFile = EventReviewStore.fileName(context)
            recoverable += listOf(
                eventReviewFile,
                "$eventReviewFile.bak",
                "$eventReviewFile.new"
            )
            writes += { EventReviewStore(context).update { updated.reviews } }
        }
        val appearancePrefs = context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
        // Only keys absent on the device are restored, so existing local appearance settings are
        // never overwritten.
        val missingAppearance = updated.appearance.filterKeys { key -> !appearancePrefs.contains(key) }
        if (missingAppearance.isNotEmpty()) {
            namespaces["fenberix-settings"] = missingAppearance.keys
            writes += {
                TransferAppearance.writeMissing(appearancePrefs, missingAppearance)
            }
        }
        val dashboardPrefs = context.getSharedPreferences("fenberix-ha-dashboard", Context.MODE_PRIVATE)
        // Keys already in the current snapshot or in the prefs are dropped before expansion, and
        // haCounterRestorePreferences may then add further keys.
        val missingDashboards = haCounterRestorePreferences(updated.dashboards.filterKeys { key ->
            key !in current.dashboards && !dashboardPrefs.contains(key)
        })
        val duplicateMismatch = missingDashboards.any { (key, raw) ->
            dashboardPrefs.contains(key) && dashboardPrefs.all[key] != raw
        }
        // An expanded key that already exists locally with a different raw value aborts the whole
        // restore before anything is written.
        require(!duplicateMismatch) { "Conflicting local dashboard projection" }
        val missingDashboardValues = missingDashboards.filterKeys { key ->
            !dashboardPrefs.contains(key)
        }
        if (missingDashboardValues.isNotEmpty()) {
            namespaces["fenberix-ha-dashboard"] = missingDashboardValues.keys
            writes += {
                dashboardPrefs.edit().run {
                    missingDashboardValues.forEach { (key, raw) -> putString(key, raw) }
                    // A failed commit throws, so the transaction sees the failure.
                    check(commit())
                }
            }
        }
        // Duplicate choices live in the dashboard preferences file, so their key joins that
        // namespace, and save receives the previous state, or an empty one if none existed.
        updated.duplicates?.let { incoming ->
            if (current.duplicates != incoming) {
                namespaces["fenberix-ha-dashboard"] = namespaces["fenberix-ha-dashboard"].orEmpty() +
                    "common-duplicates-v1"
                writes += {
                    check(MaisonDuplicateStore(context).save(current.duplicates ?: MaisonDuplicateState(), incoming))
                }
            }
        }
        // When nothing differs, no transaction is opened.
        if (writes.isNotEmpty()) {
            AppBackupTransaction(context, beforeWrite).commit(recoverable, namespaces, writes)
        }
    }

    private fun read(context: Context): AppBackupState {
        val config = TvConfiguration.fromPhone(context).copy(includesCompanionProviders = true)
        return AppBackupState(
            config = config,
            catalog = CameraCatalogStore(context).load(),
            appearance = TransferAppearance.read(context),
            bridges = BridgeStore(context).load(),
            dashboards = readDashboards(context),
            reviews = EventReviewStore(context).load(),
            duplicates = readDuplicates(context)
        )
    }

    private fun readDuplicates(context: Context): MaisonDuplicateState? {
        val prefs = context.getSharedPreferences("fenberix-ha-dashboard", Context.MODE_PRIVATE)
        // Returns null when the key is absent and throws when its value is not a String.
        if (!prefs.contains("common-duplicates-v1")) return null
        return backupMaisonDuplicates(
            prefs.all["common-duplicates-v1"] as? String ?: error("Invalid local duplicate choices")
        )
    }

    /**
     * Keys look like "v9-<hash>-4". For each distinct hash and each layout version 3, 4 and 6 that
     * has any slot 1 to 10, it picks a source document. Slot 9 is the stored document, slots 8
     * down to 3 are snapshots, slots 2 and 1 hold migration layouts, and slot 10 holds counters.
     * The result is exported under a single v9 or v10 key.
     */
    private fun readDashboards(context: Context): Map<String, String> {
        val prefs = context.getSharedPreferences("fenberix-ha-dashboard", Context.MODE_PRIVATE)
        val values = prefs.all
        // Dashboard keys have the form v<slot>-<64 hex hash>-<layout version>
        val backupPattern = Regex("""v(?:[1-9]|10)-([a-f0-9]{64})-[346]""")
        val hashes = values.keys.mapNotNull { key ->
            backupPattern.matchEntire(key)?.groupValues?.get(1)
        }.toMutableSet()
        // More than 128 distinct hashes throws IllegalArgumentException.
        require(hashes.size <= 128)
        val exported = mutableMapOf<String, String>()
        hashes.sorted().forEach { hash ->
            listOf(3, 4, 6).forEach { version ->
                if ((1..10).any { values.containsKey("v$it-$hash-$version") } || (
                        version == 3 && values.containsKey("v1-$hash-4")
                    )
                ) {
                    // Returns null for a missing key and throws when the stored value is not a
                    // String.
                    fun raw(slot: Int, stored: Int = version) =
                        "v$slot-$hash-$stored".takeIf(values::containsKey)
                            ?.let { values[it] as? String ?: error("Invalid local dashboard") }
                    var readValue = raw(9)
                    // The highest slot wins: with slots 4 and 7 present, slot 7 is used.
                    val snapshot = (8 downTo 3).firstNotNullOfOrNull(::raw)
                    var decoded = if (readValue == null && snapshot == null) {
                        // No stored document yet: build one from the migrated layout
                        val migration = raw(2) ?: raw(1, if (version == 3) 4 else version)
                        val initialFavorites = migration?.let {
                            backupJson(it.toByteArray()).getJSONArray("modules").length()
                        }
                        val initial = HaDashboardLayout.decode(migration, version)
                        // When migration JSON exists, its "modules" count must equal the decoded
                        // layout's module count.
                        require(initialFavorites == null || initial.modules.size == initialFavorites)
                        HaDashboardDocument.initial(initial)
                    } else backupDashboard(readValue ?: snapshot!!, version)
                    // With no slot 9 or snapshot but a slot 10 value, the counter projection of
                    // slot 10 replaces the migrated document.
                    if (readValue == null && snapshot == null && raw(10) != null) {
                        decoded = haCounterProjection(backupDashboard(requireNotNull(raw(10)), version))
                    }
                    if (readValue != null && snapshot != null) {
                        val visible = backupDashboard(snapshot, version)
                        // The rollback preimage is what the snapshot should equal if it was not
                        // edited on its own. When they differ, favorites from the snapshot are
                        // merged in, and a null reconcile result aborts.
                        val rollback = (values["v9-$hash-$version-rollback-preimage"] as? String)?.let {
                            backupDashboard(it, version)
                        } ?: haRollbackDocument(decoded)
                        if (visible != rollback) {
                            decoded = requireNotNull(reconcileHaFavorites(decoded, visible)) {
                                "Conflicting local dashboard versions"
                            }
                        }
                    }
                    raw(10)?.let { countersValue ->
                        val countersVisible = backupDashboard(countersValue, version)
                        val countersRollback = (values["v10-$hash-$version-rollback-preimage"] as? String)?.let {
                            backupDashboard(it, version)
                        } ?: haCounterProjection(countersVisible)
                        // If the decoded document equals the counters rollback, the counters copy
                        // is taken as is; otherwise a three-way reconcile runs.
                        decoded = if (decoded == countersRollback) {
                            countersVisible
                        } else {
                            requireNotNull(reconcileHaCounters(countersVisible, decoded, countersRollback)) {
                                "Conflicting counter dashboard versions"
                            }
                        }
                        exported["v10-$hash-$version"] =
                            if (decoded != countersVisible) decoded.encode() else countersValue
                        // A slot 10 export replaces the v9 export for this hash and version.
                        return@forEach
                    }
                    exported["v9-$hash-$version"] =
                        if (readValue == null || decoded != backupDashboard(readValue, version)) {
                            haFineGrid(decoded).encode()
                        } else readValue
                }
            }
        }
        return exported
    }
}
