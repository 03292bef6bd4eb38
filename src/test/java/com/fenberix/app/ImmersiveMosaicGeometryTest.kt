package com.fenberix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The immersive mosaic: two columns of 16:9 tiles, a camera alone in its row spanning the width. */
class ImmersiveMosaicGeometryTest {
    private fun overlap(a: MosaicRect, b: MosaicRect) =
        a.left < b.right && b.left < a.right && a.top < b.bottom && b.top < a.bottom

    /** For every count, odd sizes included, the tiles fill the area edge to edge and never overlap. */
    @Test
    fun overviewTilesCoverTheAreaWithoutOverlap() {
        for ((width, height) in listOf(1080 to 608, 1081 to 913, 7 to 5)) for (count in 1..4) for (rtl in listOf(false, true)) {
            val rects = ImmersiveMosaicGeometry.overview(width, height, count, rtl)
            assertEquals(count, rects.size)
            assertTrue(rects.all { it.left >= 0 && it.top >= 0 && it.right <= width && it.bottom <= height })
            assertEquals(width * height, rects.sumOf { it.width * it.height })
            for (i in rects.indices) for (j in i + 1 until rects.size) assertFalse(overlap(rects[i], rects[j]))
        }
    }

    /** Three cameras: the first across the top, the other two in a row beneath it; two rows of four. */
    @Test
    fun rowsFollowTheCameraCount() {
        assertEquals(listOf(MosaicRect(0, 0, 100, 90)), ImmersiveMosaicGeometry.overview(100, 90, 1, false))
        assertEquals(
            listOf(MosaicRect(0, 0, 100, 60), MosaicRect(0, 60, 50, 90), MosaicRect(50, 60, 100, 90)),
            ImmersiveMosaicGeometry.overview(100, 90, 3, false),
        )
        assertEquals(
            listOf(MosaicRect(0, 0, 50, 45), MosaicRect(50, 0, 100, 45), MosaicRect(0, 45, 50, 90), MosaicRect(50, 45, 100, 90)),
            ImmersiveMosaicGeometry.overview(100, 90, 4, false),
        )
        assertEquals(MosaicRect(0, 0, 100, 90), ImmersiveMosaicGeometry.focused(100, 90))
    }

    /** Right to left, each tile is the mirror image of its left-to-right place: the first of a row is on the right. */
    @Test
    fun rightToLeftMirrorsTheOverview() {
        for (count in 1..4) {
            val ltr = ImmersiveMosaicGeometry.overview(101, 57, count, false)
            val rtl = ImmersiveMosaicGeometry.overview(101, 57, count, true)
            assertEquals(ltr.map { MosaicRect(101 - it.right, it.top, 101 - it.left, it.bottom) }, rtl)
        }
        assertEquals(MosaicRect(50, 0, 100, 28), ImmersiveMosaicGeometry.overview(100, 28, 2, true).first())
    }

    /** A row of two is width × 9/32 high, a full-width row twice that; a cap only ever lowers it. */
    @Test
    fun heightStacksRowsAtSixteenToNineAndHonoursTheCap() {
        assertEquals(608, ImmersiveMosaicGeometry.height(1080, 1, null))
        assertEquals(304, ImmersiveMosaicGeometry.height(1080, 2, null))
        assertEquals(911, ImmersiveMosaicGeometry.height(1080, 3, null))
        assertEquals(608, ImmersiveMosaicGeometry.height(1080, 4, null))
        assertEquals(520, ImmersiveMosaicGeometry.height(1080, 3, 520))
        assertEquals(304, ImmersiveMosaicGeometry.height(1080, 2, 520))
        assertEquals(0, ImmersiveMosaicGeometry.height(0, 4, null))
    }
}
