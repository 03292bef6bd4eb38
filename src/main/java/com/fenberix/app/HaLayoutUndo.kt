/*
 * Keeps up to 20 earlier dashboard layouts for undo. reset clears the history, record saves the
 * old layout when a different one arrives, and didUndo makes the newest saved layout current.
 */
package com.fenberix.app

import java.util.ArrayDeque

class HaLayoutUndo {
    private var current: HaDashboardLayout? = null
    private val stack = ArrayDeque<HaDashboardLayout>()

    val size: Int
        get() = stack.size

    val previous: HaDashboardLayout?
        get() = stack.peekLast()

    fun reset(layout: HaDashboardLayout) {
        stack.clear()
        current = layout
    }

    fun record(layout: HaDashboardLayout) {
        val previous = current
        if (previous != null && previous != layout) {
            stack.addLast(previous)
            // Past 20 entries, the oldest are dropped first.
            while (stack.size > 20) stack.removeFirst()
        }
        current = layout
    }

    fun didUndo() {
        if (stack.isNotEmpty()) current = stack.removeLast()
    }
}
