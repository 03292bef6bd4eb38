/*
 * Keeps at most one CrashTrace in a no-backup file. save replaces it atomically, read returns it
 * or null, and read deletes a file it cannot accept. The companion's volatile screen and
 * playbackCode hold current values readable from any thread.
 */
package com.fenberix.app

import android.content.Context
import android.util.AtomicFile
import java.io.File

internal class CrashJournal(context: Context) {
    private val file = AtomicFile(File(context.noBackupFilesDir, "diagnostic-crash.json"))

    @Synchronized
    fun save(trace: CrashTrace) {
        val stream = file.startWrite()
        try {
            stream.write(trace.encode().toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
        } catch (error: Throwable) {
            file.failWrite(stream)
            throw error
        }
    }

    fun read(): CrashTrace? = runCatching {
        val available = file.baseFile.exists()
        // A file under 2 bytes or over 1,024 bytes cannot be a valid trace and is deleted.
        if (available && (file.baseFile.length() !in 2L..1_024L)) {
            file.delete()
            return@runCatching null
        }
        val bytes = if (available) file.readFully() else return@runCatching null
        // Passing the current time lets decode reject traces older than seven days, and any
        // rejected trace is deleted.
        CrashTrace.decode(bytes.toString(Charsets.UTF_8), System.currentTimeMillis()) ?: run { file.delete(); null }
    }.getOrNull()

    fun clear() = file.delete()

    companion object {
        @Volatile var screen: DiagnosticScreen = DiagnosticScreen.Startup
        @Volatile var playbackCode: Int? = null
    }
}
