/*
 * Persists dashboard documents in SharedPreferences, keyed by Home Assistant base URL and column
 * count, across several storage tiers. Each tier's key is the shared storage key with its first
 * "v1-" swapped for another marker: v10 holds counter documents, v9 favorites, v8 room documents,
 * and v7 through v3 plus v2 and the unmarked key are older copies. document reads the newest tier
 * present. It compares each lower tier against the preimage recorded at the last write, and when
 * they differ it merges the change back with the reconcile functions and rewrites. saveDocument
 * refuses to write while such an unmerged change exists, then picks a tier from the document's
 * content. The public methods hold ConfigurationAccess.monitor, and failures become an initial
 * document or false.
 */
package com.fenberix.app

import android.content.Context
import android.content.SharedPreferences

class HaDashboardStore(context: Context, baseUrl: String) {
    private val prefs = context.getSharedPreferences("fenberix-ha-dashboard", Context.MODE_PRIVATE)
    private val base = homeAssistantBaseUrl(baseUrl)

    private fun key(columns: Int) = haDashboardStorageKey(base, columns).replaceFirst("v1-", "v7-")

    private fun roomKey(columns: Int) = haDashboardStorageKey(base, columns)
        .replaceFirst("v1-", "v8-")

    private fun favoritesKey(columns: Int) = haDashboardStorageKey(base, columns)
        .replaceFirst("v1-", "v9-")

    private fun counterKey(columns: Int) = haDashboardStorageKey(base, columns)
        .replaceFirst("v1-", "v10-")

    /**
     * Holds the projection written at the last counter write, so a later change to the favorites
     * copy can be told apart from it.
     */
    private fun counterPreimageKey(columns: Int) = "${counterKey(columns)}-rollback-preimage"

    /**
     * Yields the favorites-chain document as the counter tier sees it, already merged with any
     * change to the compatible copy. requireNotNull throws when that merge fails, and the
     * runCatching in document and saveDocument turns the throw into their fallback.
     */
    private fun counterCompatible(columns: Int): HaDashboardDocument? {
        val stored = saved(columns) ?: return null
        val saved = HaDashboardDocument.decode(stored, columns)
        val rolledBack = (if (prefs.contains(favoritesKey(columns))) {
            rollbackChanged(columns, saved)
        } else {
            null
        }) ?: return saved
        return requireNotNull(reconcileHaFavorites(saved, rolledBack))
    }

    /**
     * Returns the compatible copy only when it differs from the recorded counter preimage, or from
     * the counter projection of full when no preimage exists; null means nothing changed below the
     * counter tier.
     */
    private fun counterRollback(columns: Int, full: HaDashboardDocument): HaDashboardDocument? {
        val saved = counterCompatible(columns) ?: return null
        val restored = prefs.getString(counterPreimageKey(columns), null)
            ?.let { HaDashboardDocument.decode(it, columns) }
            ?: haCounterProjection(full)
        return saved.takeIf { it != restored }
    }

    /**
     * Writes every tier at once so that afterwards each lower copy equals its preimage, and both
     * rollback checks return null until something else changes them. The previous values go to
     * recovery keys, and the single commit result is returned.
     */
    private fun writeCounters(
        document: HaDashboardDocument,
        priorFull: String? = null,
        priorCompatible: HaDashboardDocument? = null,
    ): Boolean {
        val fineGrid = haFineGrid(document)
        val columns = fineGrid.selected.layout.columns
        val rollback = haCounterProjection(fineGrid)
        val compatible = haRollbackDocument(rollback).encode()
        val full = fineGrid.encode()
        val projection = rollback.encode()
        // Each stored document is limited to 1 MiB of JSON.
        require(full.length <= 1_048_576 && projection.length <= 1_048_576)
        val editor = prefs.edit()
            .putString(counterKey(columns), full)
            .putString(counterPreimageKey(columns), projection)
            .putString(favoritesKey(columns), projection)
            .putString(roomKey(columns), compatible)
            .putString(preimageKey(columns), compatible)
        priorFull?.let { editor.putString("${counterKey(columns)}-recovery-full", it) }
        priorCompatible?.let { editor.putString("${counterKey(columns)}-recovery-rollback", it.encode()) }
        return editor.commit()
    }

    private fun preimageKey(columns: Int) = "${favoritesKey(columns)}-rollback-preimage"

    private fun previousKey(columns: Int) = haDashboardStorageKey(base, columns)
        .replaceFirst("v1-", "v3-")

    // Falls back through the older storage versions, newest first.
    private fun compatibleSaved(columns: Int): String? =
        prefs.getString(roomKey(columns), null)
            ?: prefs.getString(key(columns), null)
            ?: prefs.getString(haDashboardStorageKey(base, columns).replaceFirst("v1-", "v6-"), null)
            ?: prefs.getString(haDashboardStorageKey(base, columns).replaceFirst("v1-", "v5-"), null)
            ?: prefs.getString(haDashboardStorageKey(base, columns).replaceFirst("v1-", "v4-"), null)
            ?: prefs.getString(previousKey(columns), null)

    /**
     * The favorites copy wins over the whole compatible chain.
     */
    private fun saved(columns: Int): String? =
        prefs.getString(favoritesKey(columns), null) ?: compatibleSaved(columns)

    /**
     * Reads the v2 key, then the unmarked key; for 3 columns that unmarked read uses the 4-column
     * key.
     */
    private fun legacy(columns: Int): HaDashboardLayout {
        val previous = haDashboardStorageKey(base, columns).replaceFirst("v1-", "v2-")
        val saved = prefs.getString(previous, null)
            ?: prefs.getString(haDashboardStorageKey(base, if (columns == 3) 4 else columns), null)
        return HaDashboardLayout.decode(saved, columns)
    }

    /**
     * Compares the compatible chain, which skips the favorites key, against the favorites
     * preimage, or against haRollbackDocument(full) when no preimage was recorded.
     */
    private fun rollbackChanged(columns: Int, full: HaDashboardDocument): HaDashboardDocument? {
        val saved = compatibleSaved(columns)?.let { HaDashboardDocument.decode(it, columns) } ?: return null
        val restored = prefs.getString(preimageKey(columns), null)
            ?.let { HaDashboardDocument.decode(it, columns) }
            ?: haRollbackDocument(full)
        return saved.takeIf { it != restored }
    }

    /**
     * Keeps favorites, room copy and room preimage in step, so rollbackChanged returns null right
     * after a successful commit.
     */
    private fun writeFavorites(
        document: HaDashboardDocument,
        priorFull: String? = null,
        priorCompatible: String? = null,
    ): Boolean {
        val columns = document.selected.layout.columns
        val favorites = haFineGrid(document).encode()
        val compatible = haRollbackDocument(haFineGrid(document)).encode()
        require(favorites.length <= 1_048_576 && compatible.length <= 1_048_576)
        val editor = prefs.edit()
            .putString(favoritesKey(columns), favorites)
            .putString(roomKey(columns), compatible)
            .putString(preimageKey(columns), compatible)
        priorFull?.let { editor.putString("${favoritesKey(columns)}-recovery-full", it) }
        priorCompatible?.let { editor.putString("${favoritesKey(columns)}-recovery-rollback", it) }
        return editor.commit()
    }

    fun document(columns: Int): HaDashboardDocument = synchronized(ConfigurationAccess.monitor) {
        runCatching {
            // A counter document takes precedence over every other tier.
            val completedCounters = prefs.getString(counterKey(columns), null)
            if (completedCounters != null) {
                val saved = HaDashboardDocument.decode(completedCounters, columns)
                val rollback = counterRollback(columns, saved)
                if (rollback != null) {
                    val stored = prefs.getString(counterPreimageKey(columns), null)
                        ?.let { HaDashboardDocument.decode(it, columns) }
                        ?: haCounterProjection(saved)
                    val reconciled = reconcileHaCounters(saved, rollback, stored)
                    // If the merge fails or the commit fails, the changed lower copy is returned
                    // unwritten, and the next call tries again.
                    return@runCatching if (reconciled != null && writeCounters(reconciled, completedCounters, rollback)) {
                        reconciled
                    } else {
                        rollback
                    }
                }
                return@runCatching saved
            }
            val stored = saved(columns)
            var document = stored?.let { HaDashboardDocument.decode(it, columns) }
                ?: HaDashboardDocument.initial(legacy(columns))
            // Lower-tier changes are only checked once a favorites copy exists; before that, the
            // chain itself is the document.
            if (prefs.contains(favoritesKey(columns))) {
                val rollback = rollbackChanged(columns, document)
                if (rollback != null) {
                    val reconciled = reconcileHaFavorites(document, rollback)
                    if (reconciled != null && writeFavorites(reconciled, stored, compatibleSaved(columns))) {
                        document = reconciled
                    } else {
                        return@runCatching rollback
                    }
                }
            }
            // The result is normalised before return on every path that reaches this point,
            // including a freshly built initial document.
            document = haFineGrid(haIndependentCards(document))
            // A one-time migration stores the normalised document under the v7 key only when none
            // of the three newer keys exists; the commit result is ignored.
            if (!prefs.contains(favoritesKey(columns)) &&
                !prefs.contains(roomKey(columns)) &&
                !prefs.contains(key(columns))
            ) {
                prefs.edit().putString(key(columns), document.encode()).commit()
            }
            document
        }.getOrElse { HaDashboardDocument.initial(runCatching { legacy(columns) }.getOrDefault(HaDashboardLayout(columns))) }
    }

    fun load(columns: Int): HaDashboardLayout = synchronized(ConfigurationAccess.monitor) {
        document(columns).selected.layout
    }

    /**
     * Replaces the selected page's layout. When the new layout has a counter module and the
     * current one had none, counts(emptySet()) is applied before saving.
     */
    fun save(layout: HaDashboardLayout): Boolean = synchronized(ConfigurationAccess.monitor) {
        val current = document(layout.columns)
        var updated = current.update(current.selectedId, layout)
        if (layout.modules.any { it.kind == "counter" } && !current.selected.layout.modules.any { it.kind == "counter" }) {
            updated = updated.counts(emptySet())
        }
        saveDocument(updated)
    }

    fun saveDocument(document: HaDashboardDocument): Boolean = synchronized(ConfigurationAccess.monitor) {
        runCatching {
            val columns = document.selected.layout.columns
            val hadCounters = prefs.getString(counterKey(columns), null)?.let {
                HaDashboardDocument.decode(it, columns)
            }
            // Writing now would overwrite an unmerged lower-tier change, so false is returned;
            // calling document first merges it.
            if (hadCounters != null && counterRollback(columns, hadCounters) != null) return@runCatching false
            val savedDocument = saved(columns)?.let { HaDashboardDocument.decode(it, columns) }
            if (prefs.contains(favoritesKey(columns)) && savedDocument != null &&
                rollbackChanged(columns, savedDocument) != null
            ) {
                return@runCatching false
            }
            // Once counter storage is in use, every later save stays in that tier.
            if (hadCounters != null || haNeedsCounterStorage(document)) return@runCatching writeCounters(document)
            // Matches entity ids whose domain before the first dot is "script", such as
            // "script.morning"; an id without a dot never matches.
            val scripts = document.pages.any { page -> page.layout.modules.any { "." in it.entityId && it.entityId.substringBefore('.') == "script" } }
            if (scripts || prefs.contains(favoritesKey(columns))) return@runCatching writeFavorites(document)
            val preserved = haFineGrid(document).encode()
            require(preserved.length <= 1_048_576)
            val rooms = document.pages.any { page -> page.layout.modules.any { it.kind == "room_air" } }
            // Room-air modules, or an existing room key, route the save to the v8 key; otherwise
            // it goes to the v7 key.
            prefs.edit()
                .putString(if (rooms || prefs.contains(roomKey(columns))) roomKey(columns) else key(columns), preserved)
                .commit()
        }.getOrDefault(false)
    }
}
