package com.fenberix.app

import kotlin.math.roundToInt

/**
 * Tile rectangles of an ImmersiveCameraGrid. Like HomeCameraLayout.Immersive, the mosaic has two
 * columns of 16:9 tiles; a camera alone in its row spans the full width at 16:9. One camera fills
 * the block, two share one row, three put the first camera across the top and the other two in a
 * row beneath it, and four form a 2 × 2 grid. The selected camera is focused over the whole area.
 */
object ImmersiveMosaicGeometry {
    /** Cameras in each row, top to bottom. */
    private fun rows(count: Int): List<Int> = when (count) {
        1 -> listOf(1)
        2 -> listOf(2)
        3 -> listOf(1, 2)
        4 -> listOf(2, 2)
        else -> throw IllegalArgumentException("An immersive block contains 1..4 tiles")
    }

    /** A full-width row is twice as tall as a row of two half-width tiles. */
    private fun units(cells: Int) = if (cells == 1) 2 else 1

    /**
     * Rectangles for count tiles in index order, covering [0, width) × [0, height) edge to edge
     * without overlap. Rows share the height in proportion to their 16:9 heights, so a capped
     * height shrinks every row alike. In right-to-left layouts the mosaic is mirrored: the first
     * tile of a row sits on the right.
     */
    fun overview(width: Int, height: Int, count: Int, rtl: Boolean): List<MosaicRect> {
        val rows = rows(count)
        val total = rows.sumOf(::units)
        var used = 0
        return rows.flatMap { cells ->
            val top = height * used / total
            used += units(cells)
            val bottom = height * used / total
            (0 until cells).map { column ->
                val left = width * column / cells
                val right = width * (column + 1) / cells
                if (rtl) MosaicRect(width - right, top, width - left, bottom) else MosaicRect(left, top, right, bottom)
            }
        }
    }

    /** The expanded tile takes the whole mosaic area. */
    fun focused(width: Int, height: Int): MosaicRect = MosaicRect(0, 0, width, height)

    /**
     * Height of the mosaic for a content width: the sum of its rows at 16:9, where a row of two
     * half-width tiles is width × 9 / 32 high. max, when given, caps the result (the grid passes
     * 65% of the screen height in landscape).
     */
    fun height(width: Int, count: Int, max: Int?): Int {
        val natural = (width * 9f * rows(count).sumOf(::units) / 32f).roundToInt()
        return (if (max != null) minOf(natural, max) else natural).coerceAtLeast(0)
    }
}
