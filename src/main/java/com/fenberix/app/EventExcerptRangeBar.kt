/*
 * Formats a millisecond position as elapsed clock text with negatives treated as zero, so 1_250
 * gives 00:01.25 and 1_000 gives 00:01.
 *
 * EventExcerptRangeBar draws the excerpt selection over the whole media: a track (or the
 * filmstrip frames), the selected range framed by a start handle on its left and an end handle on
 * its right, the playhead, and a dimmed area outside the selection. Dragging a handle, D-pad
 * left/right on the focused bar and accessibility edits all go through edit, which clamps with
 * EventExcerptRange.moveStart/moveEnd, keeps the new range and reports it to onChange. The bar is
 * always laid out left to right.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.format.DateUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.core.view.ViewCompat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

// Elapsed clock text, with milliseconds appended only when non-zero.
fun excerptClock(milliseconds: Long): String {
  val seconds = milliseconds.coerceAtLeast(0L) / 1_000L
  val time = DateUtils.formatElapsedTime(seconds)
  val fraction = milliseconds.coerceAtLeast(0L) % 1_000L
  return if (fraction == 0L) time else "$time.${"%03d".format(Locale.ROOT, fraction).trimEnd('0')}"
}

// Handle ids match the accessibility virtual views: 0 is the start, 1 the end.
class EventExcerptRangeBar(
  context: Context,
  private val onChange: (EventExcerptRange) -> Unit
) : View(context) {
  private val dp = resources.displayMetrics.density
  private val handleWidth = 16 * dp
  private val border = 2 * dp
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
  private val accessibility = EventExcerptRangeBarAccessibility(this, context)
  private val handleRect = RectF()
  private val frameTarget = RectF()
  private val frameSource = Rect()
  private var frames: List<Bitmap?> = emptyList()
  private var playheadMs = 0L
  /** Handle being dragged, or -1. */
  private var dragging = -1
  /** Distance from the finger to the dragged edge, so grabbing a handle does not make it jump. */
  private var grabOffset = 0f
  /** Handle moved by D-pad left/right; centre or enter switches it. */
  private var keyHandle = 0

  /** Placeholder until the first update; edits are refused while it does not fit durationMs. */
  var range = EventExcerptRange(0L, 1L)
    private set
  var durationMs = 0L
    private set

  init {
    isFocusable = true
    layoutDirection = LAYOUT_DIRECTION_LTR
    ViewCompat.setAccessibilityDelegate(this, accessibility)
  }

  fun update(durationMs: Long, range: EventExcerptRange) {
    if (this.durationMs == durationMs && this.range == range) return
    this.durationMs = durationMs
    this.range = range
    playheadMs = playheadMs.coerceIn(0L, durationMs.coerceAtLeast(0L))
    invalidate()
    accessibility.invalidateRoot()
  }

  fun setPlayheadMs(positionMs: Long) {
    val next = positionMs.coerceIn(0L, durationMs.coerceAtLeast(0L))
    if (next == playheadMs) return
    playheadMs = next
    invalidate()
  }

  /** Slots are spread evenly over the track; null slots show the bare track. */
  fun setFrames(frames: List<Bitmap?>) {
    this.frames = frames
    invalidate()
  }

  /** The handle whose centre is closer to x; the handles never overlap, so ties only fall midway. */
  fun nearest(x: Float): Int =
    if (abs(x - handleCenter(0)) <= abs(x - handleCenter(1))) 0 else 1

  /** The handle's drawn area, full height, in this view's coordinates. */
  fun handleBounds(id: Int): Rect {
    val left = if (id == 0) xOf(range.startMs) - handleWidth else xOf(range.endMs)
    return Rect(left.toInt(), 0, (left + handleWidth).toInt(), height)
  }

  /**
   * Moves one edge to value, clamped by EventExcerptRange, and reports the new range. Returns false
   * when nothing changed or no valid range is shown.
   */
  fun edit(id: Int, value: Long): Boolean {
    if (!range.validFor(durationMs)) return false
    val next = if (id == 0) range.moveStart(value, durationMs) else range.moveEnd(value, durationMs)
    if (next == range) return false
    range = next
    invalidate()
    accessibility.invalidateVirtualView(id)
    onChange(next)
    return true
  }

  private val trackLeft get() = paddingLeft + handleWidth
  private val trackRight get() = (width - paddingRight - handleWidth).coerceAtLeast(trackLeft)

  private fun xOf(ms: Long): Float =
    if (durationMs <= 0L) trackLeft
    else trackLeft + (trackRight - trackLeft) * (ms.coerceIn(0L, durationMs).toFloat() / durationMs)

  private fun msOf(x: Float): Long {
    val span = trackRight - trackLeft
    if (span <= 0f || durationMs <= 0L) return 0L
    return ((x - trackLeft) / span * durationMs).roundToLong().coerceIn(0L, durationMs)
  }

  private fun edgeX(id: Int) = xOf(if (id == 0) range.startMs else range.endMs)

  private fun handleCenter(id: Int) = if (id == 0) edgeX(0) - handleWidth / 2 else edgeX(1) + handleWidth / 2

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    accessibility.invalidateRoot()
  }

  override fun onDraw(canvas: Canvas) {
    val top = paddingTop.toFloat()
    val bottom = (height - paddingBottom).toFloat()
    val left = trackLeft
    val right = trackRight
    val valid = durationMs > 0L && range.endMs <= durationMs

    paint.style = Paint.Style.FILL
    paint.color = Palette.surface
    canvas.drawRect(left, top + border, right, bottom - border, paint)
    drawFrames(canvas, left, top + border, right, bottom - border)
    if (!valid) return

    val start = xOf(range.startMs)
    val end = xOf(range.endMs)
    // Outside the selection the track is dimmed.
    paint.color = 0x99000000.toInt()
    if (start > left) canvas.drawRect(left, top + border, start, bottom - border, paint)
    if (end < right) canvas.drawRect(end, top + border, right, bottom - border, paint)

    // Selection frame: top and bottom borders joined by the two handles.
    paint.color = Palette.accent
    canvas.drawRect(start, top, end, top + border, paint)
    canvas.drawRect(start, bottom - border, end, bottom, paint)
    for (id in 0..1) {
      val x = if (id == 0) start - handleWidth else end
      val radius = 4 * dp
      paint.color = Palette.accent
      handleRect.set(x, top, x + handleWidth, bottom)
      canvas.drawRoundRect(handleRect, radius, radius, paint)
      // The handle moved by the D-pad is outlined while the bar has focus.
      if (isFocused && id == keyHandle) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = border
        paint.color = Palette.text
        handleRect.inset(border / 2, border / 2)
        canvas.drawRoundRect(handleRect, radius, radius, paint)
        paint.style = Paint.Style.FILL
      }
      // Grip line.
      paint.color = 0xFFFFFFFF.toInt()
      val gripX = x + handleWidth / 2
      val gripHalf = (bottom - top) / 6
      canvas.drawRect(gripX - dp / 2, (top + bottom) / 2 - gripHalf, gripX + dp / 2, (top + bottom) / 2 + gripHalf, paint)
    }

    // Playhead over everything else.
    val playhead = xOf(playheadMs)
    paint.color = 0xFFFFFFFF.toInt()
    canvas.drawRect(playhead - dp, top, playhead + dp, bottom, paint)
  }

  private fun drawFrames(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float) {
    if (frames.isEmpty() || right <= left || bottom <= top) return
    val slot = (right - left) / frames.size
    val target = frameTarget
    val source = frameSource
    frames.forEachIndexed { index, frame ->
      if (frame == null || frame.isRecycled || frame.width <= 0 || frame.height <= 0) return@forEachIndexed
      target.set(left + slot * index, top, left + slot * (index + 1), bottom)
      // Centre crop the frame into its slot.
      val scale = maxOf(target.width() / frame.width, target.height() / frame.height)
      val cropW = (target.width() / scale).toInt().coerceIn(1, frame.width)
      val cropH = (target.height() / scale).toInt().coerceIn(1, frame.height)
      val cropX = (frame.width - cropW) / 2
      val cropY = (frame.height - cropH) / 2
      source.set(cropX, cropY, cropX + cropW, cropY + cropH)
      canvas.drawBitmap(frame, source, target, framePaint)
    }
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (!isEnabled || !range.validFor(durationMs)) return false
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        val id = nearest(event.x)
        dragging = id
        keyHandle = id
        // A touch on the handle keeps its distance to the edge and moves nothing until the finger
        // moves; a touch elsewhere moves the nearer edge there at once.
        val onHandle = handleBounds(id).contains(event.x.toInt(), event.y.toInt())
        grabOffset = if (onHandle) event.x - edgeX(id) else 0f
        parent?.requestDisallowInterceptTouchEvent(true)
        isPressed = true
        if (!onHandle) edit(id, msOf(event.x))
        invalidate()
        return true
      }
      MotionEvent.ACTION_MOVE -> {
        if (dragging < 0) return false
        edit(dragging, msOf(event.x - grabOffset))
        return true
      }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        if (dragging < 0) return false
        if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
        dragging = -1
        isPressed = false
        parent?.requestDisallowInterceptTouchEvent(false)
        return true
      }
    }
    return super.onTouchEvent(event)
  }

  override fun dispatchHoverEvent(event: MotionEvent): Boolean =
    accessibility.dispatchHoverEvent(event) || super.dispatchHoverEvent(event)

  // D-pad left/right step the chosen edge by one second, like the accessibility scroll actions;
  // at a limit the key is left to focus search. Centre or enter switches between the edges.
  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    if (isEnabled && range.validFor(durationMs)) {
      when (keyCode) {
        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
          val now = if (keyHandle == 0) range.startMs else range.endMs
          val step = if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) -1_000L else 1_000L
          if (edit(keyHandle, now + step)) return true
        }
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> {
          keyHandle = 1 - keyHandle
          invalidate()
          return true
        }
      }
    }
    return super.onKeyDown(keyCode, event)
  }

  // A disabled bar is drawn faded.
  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)
    alpha = if (enabled) 1f else 0.5f
  }

  override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    invalidate()
  }
}
