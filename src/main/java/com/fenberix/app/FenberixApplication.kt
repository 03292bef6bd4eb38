package com.fenberix.app

import android.app.Application

/**
 * Process start-up. The crash handler comes first, so a failure in the rest is recorded; then a
 * TV adopts its appearance.
 */
class FenberixApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val journal = CrashJournal(this)
        Thread.getDefaultUncaughtExceptionHandler()?.let { previous ->
            Thread.setDefaultUncaughtExceptionHandler(
                DiagnosticCrashHandler(
                    previous,
                    journal::save,
                    { CrashJournal.screen },
                    { CrashJournal.playbackCode },
                ),
            )
        }
        TelevisionMode.adoptAppearance(this)
    }
}
