package com.fenberix.app

import android.os.Handler
import android.os.Looper

class DemoActivity : MainActivity() {
    private val demoHandler = Handler(Looper.getMainLooper())
    private val refresh = object : Runnable {
        override fun run() {
            refreshDemoNvrEvents()
            // The runnable reschedules itself, so refreshes repeat every 35 seconds while resumed.
            demoHandler.postDelayed(this, 35_000L)
        }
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
        // Read before super runs, so the demo session ends only when finishing, not on recreation.
        val finished = isFinishing
        super.onDestroy()
        if (finished && DemoMode.active) DemoMode.finishSession()
    }
}
