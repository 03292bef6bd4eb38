package com.fenberix.app

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

internal class RebuildTileView(private val view: HomeAssistantDashboardView, private val module: HaDashboardModule, context: Context) : FrameLayout(context) { 
    private var errorGesture = false

    // Light and switch tiles take the touch themselves, unless the gesture started on the command error indicator.
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // The domain is the entity id before the first dot, so "light.kitchen" matches. In edit
        // mode the default interception applies.
        if (!view.editing && setOf("light", "switch").contains(module.entityId.substringBefore('.'))) {
            // This is decided once on ACTION_DOWN and held until UP or CANCEL resets it.
            if (event.actionMasked == MotionEvent.ACTION_DOWN) errorGesture = findViewWithTag<HaCommandFeedback>("ha-command-feedback:${module.entityId}")?.errorAt(event.x, event.y) == true
            val allow = !errorGesture
            if (event.actionMasked in setOf(MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL)) errorGesture = false
            return allow
        }
        return super.onInterceptTouchEvent(event)
    }
}

/** The name the dashboard's closure classes use for this tile. */
internal typealias HomeAssistantDashboardViewRebuildTile = RebuildTileView
