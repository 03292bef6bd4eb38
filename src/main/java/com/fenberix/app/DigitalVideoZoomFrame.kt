/*
 * Wraps video or image content in a viewport that can be digitally zoomed and panned, showing the
 * zoom by scaling and translating the content view. Touches go through dispatchTouchEvent, which
 * decides whether the frame owns a gesture and turns pinches and one-finger drags into zoomState
 * calls. Touches that begin on the reset button or on registered chrome are passed to those views.
 * While the frame is attached, zoomState changes come back through applyState, which moves the
 * content and shows or hides the chip, reset button, overview and hint. A small thumbnail taken at
 * the start of each owned gesture is shared with DigitalVideoZoomOverview and released once zoom
 * ends or the frame detaches.
 */
package com.fenberix.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.text.TextUtils
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.media3.ui.PlayerView

import java.text.NumberFormat
import kotlin.math.hypot

/**
 * Hosts video content and adds digital zoom to it: pinch to zoom, drag to pan and double tap to reset,
 * with a scale chip, a reset button, an overview thumbnail and a one-time hint.
 */
class DigitalVideoZoomFrame(
    context: Context,
    val zoomState: DigitalVideoZoomState = DigitalVideoZoomState(),
) : FrameLayout(context) {
    /**
     * Fitted to the content's aspect ratio in onMeasure and centered. Its size is the unit for
     * every normalized pan and zoom focus below.
     */
    private val viewport = FrameLayout(context)
    val content = FrameLayout(context)
    /**
     * Overlay above the content that is not scaled with it. It holds the chip, reset button,
     * overview and hint, and setPlaybackControlsVisible hides it as a whole.
     */
    private val chrome = FrameLayout(context)
    private val chip = TextView(context)
    private val resetButton = TextView(context)
    private val hint = TextView(context)
    /**
     * Views whose touches must reach them rather than start a zoom gesture. They are checked on
     * each ACTION_DOWN.
     */
    private val touchChrome = mutableSetOf<View>()

    /**
     * Returns an undo lambda that removes the same views. Because the collection is a set,
     * registering a view twice and undoing once still removes it.
     */
    internal fun registerTouchChrome(vararg views: View): () -> Unit {
        touchChrome += views
        return { touchChrome -= views.toSet() }
    }

    private fun overTouchChrome(event: MotionEvent): Boolean {
        if (touchChrome.isEmpty()) return false
        return touchChrome.any { view ->
            view.isShown && runCatching {
                // Maps the view's drawing rect into this frame's coordinates for comparison with
                // the event position. The offset call throws when the view is not a descendant of
                // this frame, and runCatching then counts that view as missed.
                val bounds = Rect()
                view.getDrawingRect(bounds)
                offsetDescendantRectToMyCoords(view, bounds)
                bounds.contains(event.x.toInt(), event.y.toInt())
            }.getOrDefault(false)
        }
    }
    private val overview = DigitalVideoZoomOverview(context, this)
    /**
     * True once this frame has claimed the current gesture. It makes onInterceptTouchEvent take
     * the stream away from the children.
     */
    private var captured = false
    /**
     * True when the gesture began over chrome. It suppresses all zoom handling until ACTION_UP or
     * ACTION_CANCEL.
     */
    private var chromeTouch = false
    /**
     * Id of the pointer followed for one-finger panning. lastX and lastY hold its last position in
     * pixels.
     */
    private var pointer = MotionEvent.INVALID_POINTER_ID
    /**
     * Set on attach when already zoomed, so that a fresh thumbnail is taken after the first layout
     * that gives the viewport a real size.
     */
    private var recaptureAfterLayout = false
    private var lastX = 0f
    private var lastY = 0f
    /**
     * Read again from the settings file on each access. In this class it stores only the flag that
     * the hint has been seen.
     */
    private val preferences: SharedPreferences
        get() = context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)

    /**
     * Uses the first two pointers, whatever the pointer count. Only an ACTION_MOVE with a previous
     * span of at least 8dp changes the zoom; any other call only records the baseline, so the
     * ACTION_POINTER_DOWN call and the first move after pinchSpan is reset cannot jump. Example: a
     * span growing from 200px to 300px passes a factor of 1.5 to zoomBy, and a midpoint at x 540
     * in a viewport with left 0 and width 1080 gives a focus fraction of 0.5.
     */
    private fun trackPinch(event: MotionEvent) {
        val sumX = event.getX(0) + event.getX(1)
        val sumY = event.getY(0) + event.getY(1)
        val focusX = sumX / 2f
        val focusY = sumY / 2f
        val span = hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0)).toFloat()
        if (event.actionMasked == MotionEvent.ACTION_MOVE &&
            pinchSpan >= dp(8) && span >= dp(8) &&
            viewport.width > 0 && viewport.height > 0
        ) {
            // Pans by how far the finger midpoint moved since the last event, as a fraction of the
            // viewport size, before the scale ratio is applied around the current midpoint.
            zoomState.panBy((focusX - scaleFocusX) / viewport.width, (focusY - scaleFocusY) / viewport.height)
            zoomState.zoomBy(span / pinchSpan, (focusX - viewport.left) / viewport.width, (focusY - viewport.top) / viewport.height)
            // Any pinch that leaves the state zoomed marks the hint as seen, so maybeHint will not
            // show it again.
            if (zoomState.isZoomed && !preferences.getBoolean(VIDEO_ZOOM_HINT_SEEN, false)) {
                preferences.edit().putBoolean(VIDEO_ZOOM_HINT_SEEN, true).apply()
            }
        }
        pinchSpan = span
        scaleFocusX = focusX
        scaleFocusY = focusY
    }
    /**
     * Pinch baseline: the distance between the two fingers and their midpoint at the previous
     * event, in pixels. A span of zero means there is no baseline.
     */
    private var pinchSpan = 0f
    private var scaleFocusX = 0f
    private var scaleFocusY = 0f
    /**
     * Limits thumbnail capture to once per gesture. It is cleared on every ACTION_DOWN.
     */
    private var snapped = false
    /**
     * Read by DigitalVideoZoomOverview when it draws. captureThumbnail sets it and
     * releaseThumbnail clears it.
     */
    internal var thumbnail: Bitmap? = null
    private var attached = false

    /**
     * Kept as a single instance so that the same reference can be removed from zoomState on
     * detach.
     */
    private val stateChanged: () -> Unit = { applyState() }
    private val hideHint = Runnable { hint.visibility = GONE }

    /**
     * onDown returns true so the detector keeps following the gesture through to tap and
     * double-tap.
     */
    private val taps = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(event: MotionEvent): Boolean = true

        // Fires only after the double-tap timeout passes, so a double tap does not also count as a
        // click.
        override fun onSingleTapConfirmed(event: MotionEvent) = performClick()

        override fun onDoubleTap(event: MotionEvent): Boolean {
            // When not zoomed, the double tap is not consumed and has no effect here.
            if (!zoomState.isZoomed) return false
            ownGesture()
            reset()
            return true
        }
    })

    /**
     * Builds the tree frame > viewport > content and chrome, so the chrome is drawn over the
     * content but is not scaled with it.
     */
    init {
        tag = "digital-video-zoom"
        clipChildren = true
        clipToPadding = true
        content.tag = "digital-video-zoom-content"
        content.clipChildren = true
        content.clipToPadding = true
        // With the pivot at the top-left corner, the scale and translation from the transform are
        // applied from the content's origin rather than from its center.
        content.pivotX = 0f
        content.pivotY = 0f
        viewport.tag = "digital-video-zoom-viewport"
        viewport.clipChildren = true
        viewport.clipToPadding = true
        addView(viewport, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        viewport.addView(content, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        chrome.tag = "digital-video-zoom-chrome"
        viewport.addView(chrome, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        chip.tag = "digital-video-zoom-scale"
        chip.textSize = 12f
        chip.setTextColor(Palette.text)
        chip.setPadding(dp(10), dp(6), dp(10), dp(6))
        chip.background = bubble()
        chip.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        chrome.addView(chip, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.TOP).apply {
            marginStart = dp(8)
            topMargin = dp(8)
        })

        resetButton.tag = "digital-video-zoom-reset"
        resetButton.text = context.getString(R.string.video_zoom_reset)
        resetButton.contentDescription = resetButton.text
        resetButton.setTextColor(Palette.text)
        resetButton.textSize = 12f
        resetButton.gravity = Gravity.CENTER
        resetButton.maxLines = 1
        resetButton.ellipsize = TextUtils.TruncateAt.END
        resetButton.setPadding(dp(12), 0, dp(12), 0)
        // The inset keeps the touch target 48dp tall while the visible bubble is 32dp tall.
        resetButton.background = InsetDrawable(bubble(), 0, dp(8), 0, dp(8))
        resetButton.foreground = ConnectionFormUi(context, true).pressFeedback(6)
        resetButton.isFocusable = true
        resetButton.minimumWidth = dp(48)
        resetButton.setOnClickListener { reset() }
        chrome.addView(resetButton, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48), Gravity.START or Gravity.BOTTOM).apply {
            marginStart = dp(8)
            bottomMargin = dp(4)
        })

        overview.tag = "digital-video-zoom-overview"
        overview.background = bubble()
        overview.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        chrome.addView(overview, LayoutParams(dp(88), dp(56), Gravity.END or Gravity.BOTTOM).apply {
            marginEnd = dp(64)
            bottomMargin = dp(8)
        })

        hint.tag = "digital-video-zoom-hint"
        hint.text = context.getString(R.string.video_zoom_hint)
        hint.textSize = 12f
        hint.setTextColor(Palette.text)
        hint.gravity = Gravity.CENTER
        hint.maxLines = 2
        hint.setPadding(dp(10), dp(6), dp(10), dp(6))
        hint.background = bubble()
        hint.visibility = GONE
        chrome.addView(hint, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM).apply {
            marginStart = dp(8)
            marginEnd = dp(8)
            bottomMargin = dp(8)
        })
        // Runs before any layout, while the viewport size is still zero. onLayout repeats it once
        // the sizes are known.
        applyState()
    }

    fun setPlaybackControlsVisible(visible: Boolean) {
        // Inverted: the chrome is hidden while the playback controls are visible and shown
        // otherwise.
        chrome.visibility = if (visible) GONE else VISIBLE
    }

    // Moves the scale chip further from the start edge while that corner is reserved.
    fun reserveStartCorner(reserved: Boolean) {
        val params = chip.layoutParams as LayoutParams
        val margin = dp(if (reserved) 64 else 8)
        // Assigning layoutParams requests a layout, so it is done only when the margin actually
        // changes.
        if (params.marginStart != margin) {
            params.marginStart = margin
            chip.layoutParams = params
        }
    }

    /**
     * Also drops the thumbnail, because the overview is shown only while zoomed.
     */
    fun reset() {
        zoomState.reset()
        releaseThumbnail()
        applyState()
    }

    private fun applyState() {
        val visualTransform = zoomState.transform(viewport.width.toFloat(), viewport.height.toFloat())
        content.scaleX = visualTransform.scale
        content.scaleY = visualTransform.scale
        content.translationX = visualTransform.translationX
        content.translationY = visualTransform.translationY
        val zoomed = zoomState.isZoomed
        // Formatted for the locale with at most one decimal, so a scale of 1.5 shows as ×1.5 and a
        // scale of 2.0 as ×2.
        val formatted = "×" + NumberFormat.getNumberInstance().apply { maximumFractionDigits = 1 }.format(zoomState.scale)
        // Set only when the text changes, so panning does not relayout the chip on every event.
        if (chip.text.toString() != formatted) chip.text = formatted
        chip.contentDescription = context.getString(R.string.video_zoom_level, formatted)
        // The chip needs at least 112dp of viewport width.
        chip.visibility = if (zoomed && viewport.width >= dp(112)) VISIBLE else GONE
        resetButton.visibility = if (zoomed) VISIBLE else GONE
        // Keeps the button inside the viewport minus 8dp on each side, but never below its 48dp
        // minimum width.
        val maxButtonWidth = (viewport.width - dp(16)).coerceAtLeast(dp(48))
        if (resetButton.maxWidth != maxButtonWidth) resetButton.maxWidth = maxButtonWidth
        // Text width plus the 12dp padding on each side. For example, 60px of text needs a
        // viewport at least 60px + dp(24) + dp(184) wide before the overview shows.
        val requiredButtonWidth = resetButton.paint.measureText(resetButton.text.toString()) + dp(24)
        overview.visibility =
            if (zoomed && thumbnail != null &&
                viewport.width >= requiredButtonWidth + dp(184) && viewport.height >= dp(120)
            ) VISIBLE else GONE
        // Zooming hides the hint at once and cancels its pending hide.
        if (zoomed) {
            hint.visibility = GONE
            removeCallbacks(hideHint)
        }
        // Redraws the overview so that its viewport rectangle follows pan and zoom.
        overview.invalidate()
    }

    /**
     * Claims the current gesture for zooming. On the first claim in a gesture, it also takes a new
     * thumbnail.
     */
    private fun ownGesture() {
        captured = true
        chromeTouch = false
        // Let this frame intercept the stream, and keep ancestors from intercepting it.
        super.requestDisallowInterceptTouchEvent(false)
        parent?.requestDisallowInterceptTouchEvent(true)
        if (!snapped) {
            snapped = true
            captureThumbnail()
        }
    }

    /**
     * Hit test in this frame's coordinates. A hidden button never matches.
     */
    private fun overReset(event: MotionEvent): Boolean {
        if (!resetButton.isShown) return false
        val bounds = Rect()
        resetButton.getDrawingRect(bounds)
        offsetDescendantRectToMyCoords(resetButton, bounds)
        return bounds.contains(event.x.toInt(), event.y.toInt())
    }

    /**
     * All zoom handling runs here, before super, so it sees events that children would otherwise
     * consume. Order: ACTION_DOWN resets per-gesture state, a second pointer starts a pinch, taps
     * and moves are handled unless the gesture began on chrome, and a lifted pointer hands panning
     * to a pointer that remains. After super, ACTION_UP or ACTION_CANCEL ends the gesture.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            captured = false
            snapped = false
            pinchSpan = 0f
            pointer = event.getPointerId(0)
            lastX = event.x
            lastY = event.y
            // Touches that start on the reset button or registered chrome are left to those views.
            chromeTouch = overReset(event) || overTouchChrome(event)
            // When already zoomed, a single finger claims the gesture at once so that it can pan.
            // When not zoomed, the touch reaches the children.
            if (zoomState.isZoomed && !chromeTouch) ownGesture()
        }
        if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN &&
            event.pointerCount >= 2 && !chromeTouch
        ) {
            // A second finger starts a pinch even while not zoomed.
            ownGesture()
            trackPinch(event)
        }
        if (!chromeTouch) {
            taps.onTouchEvent(event)
            if (event.actionMasked == MotionEvent.ACTION_MOVE &&
                event.pointerCount >= 2 && captured
            ) trackPinch(event)
            // One finger pans by its pixel movement as a fraction of the viewport: a 54px drag
            // across a 1080px-wide viewport passes 0.05 to panBy.
            if (event.actionMasked == MotionEvent.ACTION_MOVE && event.pointerCount == 1 && captured) {
                // findPointerIndex returns -1 when the tracked pointer is gone, and the move is
                // then ignored.
                val index = event.findPointerIndex(pointer)
                if (index >= 0) {
                    val x = event.getX(index)
                    val y = event.getY(index)
                    if (viewport.width > 0 && viewport.height > 0) {
                        zoomState.panBy((x - lastX) / viewport.width, (y - lastY) / viewport.height)
                    }
                    lastX = x
                    lastY = y
                }
            }
        }
        if (event.actionMasked == MotionEvent.ACTION_POINTER_UP && event.pointerCount > 1) {
            // Picks a pointer that is not the one being lifted: index 1 when index 0 lifts,
            // otherwise index 0. Clearing pinchSpan and moving lastX and lastY to that pointer
            // keeps the next move from jumping.
            val remaining = if (event.actionIndex == 0) 1 else 0
            pinchSpan = 0f
            pointer = event.getPointerId(remaining)
            lastX = event.getX(remaining)
            lastY = event.getY(remaining)
        }
        // Once captured is set, onInterceptTouchEvent returns true, so the children receive
        // ACTION_CANCEL and the rest of the stream goes to onTouchEvent.
        val handled = super.dispatchTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            captured = false
            chromeTouch = false
            pointer = MotionEvent.INVALID_POINTER_ID
            pinchSpan = 0f
            parent?.requestDisallowInterceptTouchEvent(false)
            // While zoom remains, the thumbnail is kept for the overview.
            if (!zoomState.isZoomed) releaseThumbnail()
        }
        return handled
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = captured && !chromeTouch

    /**
     * Consumes every event, so the frame still receives the rest of the gesture when no child
     * takes ACTION_DOWN.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = true

    /**
     * Depth-first search for the first visible, non-empty view with pixels that can be captured.
     * That is a TextureView with a ready surface when texture is true, and otherwise an ImageView
     * with a drawable. Invisible or zero-sized subtrees are skipped whole.
     */
    private fun media(view: View, texture: Boolean): View? {
        if (view.visibility != VISIBLE || view.alpha <= 0f ||
            view.width <= 0 || view.height <= 0
        ) return null
        if (texture && view is TextureView && view.isAvailable ||
            !texture && view is ImageView && view.drawable != null
        ) return view
        if (view is android.view.ViewGroup) {
            for (index in 0 until view.childCount) {
                media(view.getChildAt(index), texture)?.let { return it }
            }
        }
        return null
    }

    /**
     * Prefers a video surface and falls back to an image. The longer side is scaled down to 256
     * pixels but never up: 1920x1080 gives a scale of 0.133 and a 256x144 bitmap, while 200x100
     * stays 200x100. Any failure leaves thumbnail null, so the overview stays hidden.
     */
    private fun captureThumbnail() {
        releaseThumbnail()
        val source = media(content, true) ?: media(content, false) ?: return
        val scale = (256f / maxOf(source.width, source.height)).coerceAtMost(1f)
        val width = (source.width * scale).toInt().coerceAtLeast(1)
        val height = (source.height * scale).toInt().coerceAtLeast(1)
        thumbnail = runCatching {
            if (source is TextureView) source.getBitmap(width, height) else Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                try {
                    Canvas(this).apply {
                        this.scale(width.toFloat() / source.width, height.toFloat() / source.height)
                        source.draw(this)
                    }
                } catch (exception: Exception) {
                    recycle()
                    throw exception
                }
            }
        }.getOrNull()
        // Re-checks whether the overview can be shown, now that the thumbnail is either present or
        // null.
        applyState()
    }

    private fun releaseThumbnail() {
        // A bitmap that is already recycled is not recycled again. The field is cleared before
        // recycling, so the overview no longer finds the bitmap.
        val bitmap = thumbnail.takeUnless { it?.isRecycled == true }
        thumbnail = null
        bitmap?.recycle()
        overview.visibility = GONE
        overview.invalidate()
    }

    /**
     * Shows the hint for 4 seconds at most once per process. It needs the frame to be attached,
     * shown, laid out and not zoomed, and no earlier pinch may have marked the hint as seen.
     */
    private fun maybeHint() {
        if (attached && isShown && width > 0 && height > 0 && !zoomState.isZoomed &&
            !hintClaimed && !preferences.getBoolean(VIDEO_ZOOM_HINT_SEEN, false)
        ) {
            hintClaimed = true
            hint.visibility = VISIBLE
            postDelayed(hideHint, 4_000)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        recaptureAfterLayout = zoomState.isZoomed
        // The listener is present only while attached. It is removed in onDetachedFromWindow.
        zoomState.addListener(stateChanged)
        applyState()
        maybeHint()
    }

    override fun onDetachedFromWindow() {
        attached = false
        zoomState.removeListener(stateChanged)
        removeCallbacks(hideHint)
        // A synthetic ACTION_CANCEL makes the GestureDetector drop any pending tap or double-tap
        // state, so no click fires after detach.
        val cancel = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
        taps.onTouchEvent(cancel)
        cancel.recycle()
        captured = false
        chromeTouch = false
        pointer = MotionEvent.INVALID_POINTER_ID
        pinchSpan = 0f
        hint.visibility = GONE
        // Hands interception back to the ancestors in case a gesture was claimed when the frame
        // detached.
        parent?.requestDisallowInterceptTouchEvent(false)
        // The thumbnail is freed here. onAttachedToWindow schedules a new one if the frame is
        // still zoomed.
        releaseThumbnail()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == VISIBLE && attached) maybeHint()
    }

    /**
     * Searches depth-first over visible views and returns the first answer. Example: a 1440x1080
     * video with a pixel ratio of 4/3 gives 1920/1080, about 1.78.
     */
    private fun aspect(view: View): Float? {
        if (view.visibility != VISIBLE || view.alpha <= 0f) return null

        // A player reports its video size, corrected by the pixel aspect ratio.
        if (view is PlayerView) {
            val size = view.player?.videoSize
            if (size != null && size.width > 0 && size.height > 0) {
                val value = size.width * size.pixelWidthHeightRatio / size.height
                if (value.isFinite() && value > 0f) return value
            }
        }

        // A still image uses its drawable's intrinsic ratio; image buttons are ignored.
        if (view is ImageView && view !is ImageButton) {
            val drawable = view.drawable
            if (drawable != null && drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
                return drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight
            }
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                aspect(view.getChildAt(index))?.let { return it }
            }
        }
        return null
    }

    // The frame fills its parent; only the inner viewport is fitted to the content's aspect ratio.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // super measures the viewport as well. It is measured again below with the exact fitted
        // sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val host = when (val container = parent) {
            is PlayerView -> container
            else -> null
        }
        // A PlayerView parent is asked first, then the content.
        val aspect = host?.let { aspect(it) } ?: aspect(content)
        var width = measuredWidth
        var height = measuredHeight
        if (aspect != null && width > 0 && height > 0) {
            // Example with an aspect of 1.78: a 1080x1080 frame is narrower than the content, so
            // the height becomes 1080 / 1.78 = 607. A 2400x1080 frame is wider, so the width
            // becomes 1080 × 1.78 = 1920. The viewport's center gravity then places the fitted box
            // in the middle.
            if (width.toFloat() / height > aspect) {
                width = (height * aspect).toInt().coerceAtLeast(1)
            } else {
                height = (width / aspect).toInt().coerceAtLeast(1)
            }
        }
        viewport.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The transform depends on the viewport size, so it is recomputed after every layout.
        applyState()
        maybeHint()
        if (recaptureAfterLayout && zoomState.isZoomed &&
            viewport.width > 0 && viewport.height > 0
        ) {
            recaptureAfterLayout = false
            captureThumbnail()
        }
    }

    /**
     * Returns a new drawable on each call, so no two views share drawable state.
     */
    private fun bubble(): GradientDrawable = GradientDrawable().apply {
        setColor(Palette.overlay)
        cornerRadius = dp(6).toFloat()
    }

    /**
     * Truncates toward zero: 8dp at a density of 2.625 gives 21 pixels.
     */
    internal fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        private const val VIDEO_ZOOM_HINT_SEEN = "videoZoomHintSeen"

        // Shared by all frames in the process, so the hint is shown at most once per process.
        private var hintClaimed = false
    }
}
