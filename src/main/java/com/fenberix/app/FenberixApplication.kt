package com.fenberix.app

import android.app.Application

/**
 * Process start-up. The crash handler comes first, so a failure in the rest is recorded. The
 * ":demo" process resets its demo data; the main process binds PremiumRuntime to billing. Both then
 * adopt the TV appearance on a TV.
 */
class FenberixApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // In the demo process this redirects preferences and files to the demo's own, so the demo
        // reset never touches the real ones.
        val context = DemoMode.wrap(this)
        val journal = CrashJournal(context)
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
        if (DemoMode.active) DemoMode.initialize(context) else PremiumRuntime.initialize(this)
        TelevisionMode.adoptAppearance(context)
    }
}
