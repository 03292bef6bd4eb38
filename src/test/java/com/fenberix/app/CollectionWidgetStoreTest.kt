/*
 * Checks CollectionWidgetStore.validateJpeg against bitmaps that are really encoded under
 * Robolectric's native graphics mode, so each input carries genuine image headers and sizes.
 */
package com.fenberix.app

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CollectionWidgetStoreTest {
    /**
     * Encodes a blank ARGB_8888 bitmap of the given size at quality 85, so the cases differ only
     * in format or size.
     */
    private fun encoded(width: Int, height: Int, format: Bitmap.CompressFormat): ByteArray =
        ByteArrayOutputStream().also {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 85, it)
        }.toByteArray()

    /** Only a JPEG within the 640x360 the widgets draw passes; other images and null are refused. */
    @Test
    fun validateJpegRefusesWhatIsNoWidgetJpeg() {
        CollectionWidgetStore.validateJpeg(encoded(640, 360, Bitmap.CompressFormat.JPEG))

        assertThrows(IllegalArgumentException::class.java) {
            CollectionWidgetStore.validateJpeg(encoded(640, 360, Bitmap.CompressFormat.PNG))
        }
        assertThrows(IllegalArgumentException::class.java) {
            // One pixel wider than 640 is refused, so 640 is the largest accepted width.
            CollectionWidgetStore.validateJpeg(encoded(641, 360, Bitmap.CompressFormat.JPEG))
        }
        assertThrows(IllegalArgumentException::class.java) { CollectionWidgetStore.validateJpeg(null) }
    }
}
