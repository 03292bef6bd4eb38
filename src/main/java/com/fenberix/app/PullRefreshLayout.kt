package com.fenberix.app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/** Pull-to-refresh wrapper around a scrollable provider view. */
internal class PullRefreshLayout(
    context: Context,
    private val scroll: View,
    private val allowed: () -> Boolean,
    private val refresh: (done: () -> Unit) -> Unit,
) : SwipeRefreshLayout(context) {
    private var generation = 0
    private var running = false
    /**
     * This reads the generation when it runs, so a timeout always ends the current refresh.
     */
    private val timeout = Runnable { finish(generation) }

    init {
        tag = "pull-to-refresh"
        setColorSchemeColors(Palette.accent)
        setProgressBackgroundColorSchemeColor(Palette.card)
        addView(
            scroll,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        // The gesture is blocked while refreshing is not allowed or the child can still scroll up.
        setOnChildScrollUpCallback { _, _ -> !allowed() || scroll.canScrollVertically(-1) }
        setOnRefreshListener { refreshNow() }
    }

    /** Starts a refresh unless one is running or the gesture would not be allowed. */
    internal fun refreshNow() {
        if (running) return
        if (!allowed() || scroll.canScrollVertically(-1)) {
            // The gesture has already shown the spinner, so it must be hidden again when the
            // refresh is refused.
            isRefreshing = false
            return
        }
        running = true
        isRefreshing = true
        // Each refresh gets its own number, so callbacks from older refreshes are ignored in
        // finish.
        val request = ++generation
        // Ends the spinner after 30 seconds if the callback never arrives.
        postDelayed(timeout, 30_000)
        refresh { finish(request) }
    }

    private fun finish(request: Int) {
        if (request != generation) return
        removeCallbacks(timeout)
        running = false
        isRefreshing = false
    }

    override fun onDetachedFromWindow() {
        // Bumping the generation drops any refresh callback that arrives after detaching.
        generation++
        removeCallbacks(timeout)
        running = false
        isRefreshing = false
        super.onDetachedFromWindow()
    }
}
