/*
 * Runs the main screen in demo mode. It wraps its base context with DemoMode and rewrites activity
 * launches toward the demo screens. It also lays a guided-tour card over the content and refreshes
 * demo NVR events every 35 seconds while resumed.
 */
package com.fenberix.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup

class DemoActivity : MainActivity() {
    private val demoHandler = Handler(Looper.getMainLooper())
    /**
     * The runnable reposts itself after each run. One post in onResume starts the loop, and
     * removeCallbacks in onPause stops it.
     */
    private val refresh = object : Runnable {
        override fun run() {
            refreshDemoNvrEvents()
            demoHandler.postDelayed(this, 35_000L)
        }
    }

    // As DemoSafeActivity: the demo's own storage, and only the demo's screens.
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(DemoMode.wrap(newBase))

    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        val target = intent.component?.className
        // Video and main-screen targets map to their demo screens. Only implicit document, chooser
        // and send intents pass unchanged. Anything else shows the demo notice instead of
        // launching.
        val demoTarget = when (target) {
            FrigateVideoActivity::class.java.name, DemoVideoActivity::class.java.name -> DemoVideoActivity::class.java.name
            MainActivity::class.java.name, DemoActivity::class.java.name -> DemoActivity::class.java.name
            else -> null
        }
        if (demoTarget != null) {
            super.startActivityForResult(Intent(intent).setClassName(this, demoTarget), requestCode, options)
        } else if (target == null && intent.action in setOf(Intent.ACTION_CREATE_DOCUMENT, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_CHOOSER, Intent.ACTION_SEND)) {
            super.startActivityForResult(intent, requestCode, options)
        } else DemoMode.notice(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        guide()
    }

    /**
     * The guided tour: the card of the saved step over the screen. Its action opens the step's page
     * (the mosaic, then the events) and moves on; skip goes to the last card.
     */
    private fun guide() {
        val prefs = getSharedPreferences(DemoMode.GUIDE_PREF, MODE_PRIVATE)
        // An index past the last entry returns with no card. This is how the tour ends once an
        // action moves beyond the final step.
        val step = DemoGuideStep.entries.getOrNull(prefs.getInt("step", 0)) ?: return
        val content = findViewById<ViewGroup>(android.R.id.content)
        // lateinit lets next() remove the card that is created below with next() inside its own
        // callbacks.
        lateinit var card: DemoGuideView
        fun next(step: Int) {
            // The step is saved before the card is rebuilt, so a recreated activity resumes at the
            // same card.
            prefs.edit().putInt("step", step).apply()
            content.removeView(card)
            guide()
        }
        card = DemoGuideView(this, step, content, { null }, { true }, {
            if (step == DemoGuideStep.Welcome) openTab(Tab.Grid)
            if (step == DemoGuideStep.Mosaic) openTab(Tab.Events)
            next(step.ordinal + 1)
        }, { next(DemoGuideStep.Complete.ordinal) })
        content.addView(card, ViewGroup.LayoutParams(-1, -1))
    }

    override fun onResume() {
        super.onResume()
        demoHandler.postDelayed(refresh, 35_000L)
    }

    override fun onPause() {
        demoHandler.removeCallbacks(refresh)
        super.onPause()
    }

    override fun onDestroy() {
        // isFinishing is read before super.onDestroy(). The demo session ends only when the
        // activity is finishing, not when it is destroyed for recreation.
        val finished = isFinishing
        super.onDestroy()
        if (finished && DemoMode.active) DemoMode.finishSession()
    }
}
