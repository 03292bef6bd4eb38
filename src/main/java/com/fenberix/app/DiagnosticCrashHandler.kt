/*
 * Saves a crash trace for an uncaught exception, then passes the exception on to the handler it
 * wraps.
 */
package com.fenberix.app

internal class DiagnosticCrashHandler(
    private val previous: Thread.UncaughtExceptionHandler,
    private val save: (CrashTrace) -> Unit,
    private val screen: () -> DiagnosticScreen,
    private val code: () -> Int?,
    private val clock: () -> Long = System::currentTimeMillis,
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, error: Throwable) {
        // Any failure while building or saving the trace is swallowed so the hand-off still
        // happens; an IllegalStateException is saved as Runtime and a StackOverflowError as Other.
        runCatching {
            save(
                CrashTrace(
                screen(),
                when (error) {
                    is OutOfMemoryError -> CrashCategory.Memory
                    is RuntimeException -> CrashCategory.Runtime
                    else -> CrashCategory.Other
                },
                code(),
                clock(),
                )
            )
        }
        // This call comes after saving because the wrapped handler may end the process.
        previous.uncaughtException(thread, error)
    }
}
