/*
 * Remembers vertical scroll offsets by key and restores them when a ScrollView is bound, applying
 * the saved offset just before the first draw.
 */
package com.fenberix.app

import android.widget.ScrollView
import androidx.core.view.OneShotPreDrawListener

class BrowseScrollPositions {
    private val positions = mutableMapOf<String, Int>()

    fun bind(key: String, scroll: ScrollView) {
        val saved = positions[key] ?: 0
        // Stops scroll events fired during layout from overwriting the saved offset before it has
        // been reapplied.
        var restoring = true
        scroll.setOnScrollChangeListener { _, _, y, _, _ ->
            if (!restoring) positions[key] = y
        }
        OneShotPreDrawListener.add(scroll, Runnable {
            scroll.scrollTo(0, saved)
            restoring = false
            positions[key] = scroll.scrollY
        })
    }

    fun clearEvents() {
        positions.remove("notifications")
        positions.remove("gallery-all")
        positions.remove("gallery-review")
    }
}
