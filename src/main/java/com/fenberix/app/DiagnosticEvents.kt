/*
 * Keeps the 64 most recent playback error codes under instance locking, and shares one instance
 * through the companion object.
 */
package com.fenberix.app

import java.util.ArrayDeque

internal class DiagnosticEvents {
    private val entries = ArrayDeque<DiagnosticEvent>()

    @Synchronized
    fun record(provider: DiagnosticProvider, code: Int) {
        // Codes outside 0..100000, such as -1, set the journal's code to null.
        CrashJournal.playbackCode = code.takeIf { it in 0..100_000 }
        // Drops the oldest entry when full, so the size never exceeds 64.
        if (entries.size == 64) entries.removeFirst()
        entries.addLast(DiagnosticEvent(provider, code))
    }

    @Synchronized fun snapshot(): List<DiagnosticEvent> = entries.toList()

    @Synchronized
    fun clear() {
        entries.clear()
    }

    companion object {
        val shared = DiagnosticEvents()
    }
}
