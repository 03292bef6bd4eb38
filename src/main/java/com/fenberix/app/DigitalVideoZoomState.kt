/*
 * Holds a zoom scale from 1 to 4 and a focus point in normalized 0..1 coordinates, clamped so the
 * visible window of size 1/scale stays inside the content. Zoom and pan calls all go through
 * assign, which rejects non-finite input, clamps, and notifies listeners only when a value
 * changed. viewport and transform derive the visible rectangle and a view transform for given
 * pixel sizes.
 */
package com.fenberix.app

/** Zoom and pan model, kept separate from Android views. */
class DigitalVideoZoomState {
    data class Transform(val scale: Float, val translationX: Float, val translationY: Float)
    data class Viewport(val left: Float, val top: Float, val right: Float, val bottom: Float)
    data class Snapshot(val scale: Float, val focusX: Float, val focusY: Float)

    var scale = 1f
        private set
    var focusX = .5f
        private set
    var focusY = .5f
        private set
    val isZoomed: Boolean get() = scale > 1f
    private val listeners = linkedSetOf<() -> Unit>()

    /** Captures the complete logical viewport rather than the transient rendered transform. */
    fun snapshot(): Snapshot = Snapshot(scale, focusX, focusY)
    /** Reapplies a complete logical viewport, clamping malformed values at the boundary. */
    fun restore(value: Snapshot): Boolean = assign(value.scale, value.focusX, value.focusY)
    fun reset() { assign(1f, .5f, .5f) }

    fun zoomTo(targetScale: Float, focalX: Float = .5f, focalY: Float = .5f): Boolean {
        if (!targetScale.isFinite() || !focalX.isFinite() || !focalY.isFinite()) return false
        val next = targetScale.coerceIn(1f, 4f)
        val x = focalX.coerceIn(0f, 1f)
        val y = focalY.coerceIn(0f, 1f)
        val dx = x - .5f
        val dy = y - .5f
        // Shifts focus so the focal point stays put on screen: from scale 1 to 2 at focal x 1,
        // focusX goes .5+.5-.25 = .75, the edge of the clamp range.
        return assign(next, focusX + dx / scale - dx / next, focusY + dy / scale - dy / next)
    }

    fun zoomBy(factor: Float, focalX: Float = .5f, focalY: Float = .5f): Boolean =
        if (!factor.isFinite() || factor <= 0) false else zoomTo((scale.toDouble() * factor).coerceIn(1.0, 4.0).toFloat(), focalX, focalY)

    fun panBy(dx: Float, dy: Float): Boolean {
        if (!dx.isFinite() || !dy.isFinite()) return false
        // Deltas are divided by scale, so a drag of .1 at scale 2 moves focus .05 the opposite
        // way.
        return assign(scale, focusX - dx / scale, focusY - dy / scale)
    }

    fun viewport(): Viewport {
        val half = .5f / scale
        return Viewport((focusX - half).coerceIn(0f, 1f), (focusY - half).coerceIn(0f, 1f), (focusX + half).coerceIn(0f, 1f), (focusY + half).coerceIn(0f, 1f))
    }

    fun transform(width: Float, height: Float): Transform {
        if (!width.isFinite() || !height.isFinite() || width <= 0 || height <= 0) return Transform(1f, 0f, 0f)
        // Places the focus at the view centre: width 100, focusX .75 and scale 2 give 100*(.5-1.5)
        // = -100.
        val x = (width * (.5 - focusX.toDouble() * scale)).toFloat()
        val y = (height * (.5 - focusY.toDouble() * scale)).toFloat()
        if (!x.isFinite() || !y.isFinite()) return Transform(1f, 0f, 0f)
        return Transform(scale, x, y)
    }

    internal fun addListener(listener: () -> Unit) { listeners += listener }
    internal fun removeListener(listener: () -> Unit) { listeners -= listener }

    private fun assign(s: Float, x: Float, y: Float): Boolean {
        if (!s.isFinite() || !x.isFinite() || !y.isFinite()) return false
        val clampedScale = s.coerceIn(1f, 4f)
        val half = .5f / clampedScale
        val clampedX = x.coerceIn(half, 1f - half)
        val clampedY = y.coerceIn(half, 1f - half)
        if (clampedScale == scale && clampedX == focusX && clampedY == focusY) return false
        scale = clampedScale
        focusX = clampedX
        focusY = clampedY
        // Iterating a copy lets a listener add or remove listeners while being called.
        listeners.toList().forEach { it() }
        return true
    }
}
