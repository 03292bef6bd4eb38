package com.fenberix.app

import android.content.Context
import android.graphics.Bitmap
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible

/**
 * Covers a live tile while it connects or after it failed: the camera's last frame, dimmed, under
 * a short message. Frames are remembered in CameraPreviewCache under the bound preview key, so the
 * next connection of the same camera starts from its last image.
 */
class CameraConnectionOverlay(context: Context) : FrameLayout(context) {
    private val preview = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val message = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = 13f
        setTextColor(Palette.text)
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
    }
    private var key: String? = null

    init {
        tag = "camera-connection-overlay"
        setBackgroundColor(Palette.overlay)
        addView(preview, LayoutParams(-1, -1))
        addView(message, LayoutParams(-1, -1))
        preview.imageAlpha = 96
        isVisible = false
    }

    /** Binds the overlay to a camera's preview key; true when it names another camera than before. */
    fun bindPreview(key: String): Boolean {
        val changed = key != this.key
        this.key = key
        if (changed) preview.setImageBitmap(CameraPreviewCache.get(key))
        return changed
    }

    /** Shows that the camera is connecting, over frame or else the bound camera's last one. */
    fun showConnection(frame: Bitmap? = null) = show(frame, R.string.loading)

    /** Shows that the camera cannot be watched, with the reason given as a string resource. */
    fun showUnavailable(frame: Bitmap?, reason: Int = R.string.ha_stream_unavailable) = show(frame, reason)

    /** Keeps frame as the bound camera's last image and shows it. */
    fun updatePreview(frame: Bitmap) {
        key?.let { CameraPreviewCache.remember(it, frame) }
        preview.setImageBitmap(frame)
    }

    private fun show(frame: Bitmap?, text: Int) {
        (frame ?: key?.let(CameraPreviewCache::get))?.let(preview::setImageBitmap)
        message.setText(text)
        isVisible = true
    }
}
