package com.fenberix.app

import android.graphics.Bitmap
import android.view.TextureView
import androidx.media3.common.PlaybackException
import androidx.media3.ui.PlayerView

/**
 * Errors in this set are decoder or format failures, as opposed to network or source errors.
 */
internal fun decoderCompatibilityError(code: Int): Boolean = code in setOf(
    PlaybackException.ERROR_CODE_DECODING_FAILED,
    PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
    PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
    PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
)

// Samples a downscaled copy of the rendered frame and checks it for green decoder corruption.
internal fun decodedGreenCorruption(view: PlayerView): Boolean {
    // Only a TextureView can be read back as a bitmap, so other surface types are never checked.
    val texture = view.videoSurfaceView as? TextureView ?: return false
    val bitmap: Bitmap = texture.getBitmap(120, 68) ?: return false
    return try {
        corruptedGreenFrame(bitmap.width, bitmap.height, bitmap::getPixel)
    } finally {
        // Recycled in finally so the bitmap is released even when the check throws.
        bitmap.recycle()
    }
}
