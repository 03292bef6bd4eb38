/*
 * Tracks, under one lock, whether the screen is resumed, whether permission is granted and which
 * structure is selected. Each relevant change bumps a generation counter. A caller takes a Read
 * token from beginRead, does its work, then asks accepts whether the token still matches. Any
 * pause, permission change or structure switch in between makes the token stale.
 * completePermission applies a result only if the screen is resumed and nothing changed since the
 * expected generation.
 */
package com.fenberix.app

/**
 * Foreground owner for current Home APIs. State changes advance the generation; reads started
 * with beginRead() are accepted only while foreground, permission and home are unchanged.
 */
internal class GoogleHomeSession {
    private var resumed = false
    private var granted = false
    private var home: String? = null
    private var epoch = 0L

    data class Read(val generation: Long, val structureId: String)

    @get:Synchronized val foreground: Boolean get() = resumed
    @get:Synchronized val canBrowse get() = resumed && granted
    @get:Synchronized val generation get() = epoch

    @Synchronized fun resume() { if (!resumed) { resumed = true; epoch++ } }
    @Synchronized fun pause() { resumed = false; epoch++ }
    @Synchronized fun permissions(value: Boolean) {
        if (granted != value) { granted = value; epoch++ }
        // Revoking drops the structure, so after a later grant beginRead returns null until
        // selectStructure runs again.
        if (!value) home = null
    }
    @Synchronized fun completePermission(expected: Long, value: Boolean): Boolean {
        if (!resumed || epoch != expected) return false
        permissions(value)
        return value
    }
    @Synchronized fun selectStructure(id: String) {
        check(resumed && granted)
        require(id.isNotBlank() && id.length <= 1024 && id.none(Char::isISOControl))
        if (home != id) { home = id; epoch++ }
    }
    @Synchronized fun beginRead(): Read? =
        if (!resumed || !granted) null else home?.let { Read(epoch, it) }
    @Synchronized fun accepts(read: Read): Boolean =
        resumed && granted && epoch == read.generation && home == read.structureId
}
