/*
 * Builds a bottom sheet that lists every event of one detection group by start time, each as a
 * tappable row with a thumbnail, time, optional sub-label and review badge, plus a button that
 * marks the whole group read. The sheet reads and changes state only through its constructor
 * callbacks. It queries reviewed and hasUnread to set badges and the button, and hands previews,
 * opening, options and marking read back to the caller. Badges are kept in reviewLabels so
 * refreshReviews can update them in place without rebuilding the rows. Two top-level functions
 * format one event's time and the group's overall time range.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.doOnPreDraw
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class DetectionGroupSheet(
    context: Context,
    val group: DetectionGroup,
    title: String,
    private val reviewed: (NativeEvent) -> Boolean,
    private val hasUnread: () -> Boolean,
    private val preview: (NativeEvent, ImageView) -> Unit,
    private val open: (NativeEvent) -> Unit,
    private val options: (NativeEvent) -> Unit,
    private val readAll: (List<NativeEvent>) -> Unit,
    private val initialScrollY: Int = 0
) : SelectionBottomSheet(context, title) {
    private val ui = ConnectionFormUi(context)
    /**
     * Each event paired with its badge, filled while createSheetContent builds the rows; until
     * then refreshReviews has no badges to update.
     */
    private val reviewLabels = mutableListOf<Pair<NativeEvent, TextView>>()
    private var readAction: View? = null
    /**
     * Set only inside the pre-draw callback, so an onStart that runs again before the first draw
     * registers another callback.
     */
    private var restored = false
    override val maxHeightFraction: Float = 0.78f
    /**
     * Live offset of the view tagged "sheet-scroll" in the window's view tree, or initialScrollY
     * when there is no window or no such view, so a caller can save it and pass it back into a new
     * sheet.
     */
    val scrollPosition: Int get() = window?.decorView?.findViewWithTag<ScrollView>("sheet-scroll")?.scrollY ?: initialScrollY

    override fun createSheetContent(): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        tag = "detection-group-content"
        setPadding(dp(20), 0, dp(20), dp(24))
        // The count is passed both as the plural quantity and as the format argument, then joined
        // to the group's time range.
        addView(ui.text(context.resources.getQuantityString(R.plurals.detection_group_detections, group.events.size, group.events.size) + " · " + detectionGroupTimeRange(group), 13).apply { setPadding(0, 0, 0, dp(10)) })
        addView(ui.text(context.getString(R.string.detection_group_nearby), 12).apply { setPadding(0, 0, 0, dp(16)) })
        // sortedBy puts events with a null startTime first.
        group.events.sortedBy { it.startTime }.forEach { event ->
            val row = LinearLayout(context).apply {
                tag = "detection-group-event:${event.id}"
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(84)
                setPadding(dp(10), dp(10), dp(10), dp(10))
                background = GradientDrawable().apply { setColor(Palette.card); cornerRadius = dp(10).toFloat() }
                foreground = ui.pressFeedback(10)
                clipToOutline = true
                isClickable = true
                isFocusable = true
                // refreshReviews rebuilds this same description, so both must change together.
                contentDescription = listOfNotNull(detectionEventTime(event), event.subLabel, if (reviewed(event)) context.getString(R.string.review_title) else null).joinToString(" · ")
                setOnClickListener { open(event) }
                // Returning true consumes the long press so the click listener does not also fire.
                setOnLongClickListener { options(event); true }
            }
            // The preview is requested only once the thumbnail is first drawn.
            val imageView = object : AppCompatImageView(context) {
                private var requested = false

                // The flag stops a redraw from requesting the preview again; preview receives this
                // view to fill.
                override fun onDraw(canvas: Canvas) {
                    super.onDraw(canvas)
                    if (!requested) {
                        requested = true
                        preview(event, this)
                    }
                }
            }.apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            val thumb = FrameLayout(context).apply { background = ui.outline(); clipToOutline = true; addView(imageView, FrameLayout.LayoutParams(-1, -1)) }
            val playthumb = ImageView(context).apply {
                setImageResource(R.drawable.ic_play_outline)
                setColorFilter(Color.WHITE)
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0x99000000.toInt()) }
                setPadding(dp(6), dp(6), dp(6), dp(6))
                // Hidden from accessibility because the row's content description already
                // describes the event.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            thumb.addView(playthumb, FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER))
            row.addView(thumb, LinearLayout.LayoutParams(dp(94), dp(60)).apply { marginEnd = dp(12) })
            val textColumn = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // Forced left-to-right so the time's digits keep their order in right-to-left
                // locales.
                addView(ui.text(detectionEventTime(event), 16, Palette.text).apply { textDirection = View.TEXT_DIRECTION_LTR; setTypeface(typeface, Typeface.BOLD) })
                event.subLabel?.takeIf { it.isNotBlank() }?.let { addView(ui.text(it, 12).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }) }
                addView(ui.text(context.getString(R.string.review_title), 11, Color.WHITE).apply {
                    tag = "detection-group-review:${event.id}"
                    background = GradientDrawable().apply { setColor(Palette.accent); cornerRadius = dp(6).toFloat() }
                    setPadding(dp(6), dp(4), dp(6), dp(4))
                    visibility = if (reviewed(event)) View.VISIBLE else View.GONE
                }.also { reviewLabels.add(event to it) }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(6) })
            }
            row.addView(textColumn, LinearLayout.LayoutParams(0, -2, 1f))
            row.addView(ImageView(context).apply { setImageResource(R.drawable.ic_chevron_right); setColorFilter(Palette.muted) }, LinearLayout.LayoutParams(dp(18), dp(18)))
            addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        }
        // After readAll it re-queries reviewed and hasUnread, so the badges and button reflect
        // readAll's effect only if the state has changed by the time it returns.
        readAction = ui.actionCard(context.getString(R.string.detection_group_seen), R.drawable.ic_selection_check) { readAll(group.events); refreshReviews() }.apply { tag = "detection-group-read-all"; addView(this) }
        // The first call sets the button's enabled state before the sheet is shown.
        refreshReviews()
    }

    override fun onStart() {
        super.onStart()
        // Restore the previous scroll offset once, before the sheet is first drawn.
        if (!restored) window?.decorView?.findViewWithTag<ScrollView>("sheet-scroll")?.let { scroll ->
            scroll.doOnPreDraw { scroll.scrollTo(0, initialScrollY); restored = true }
        }
    }

    fun refreshReviews() {
        // Uses the same nesting assumption as when the badge was added: label.parent is the text
        // column and its parent is the row.
        reviewLabels.forEach { (event, label) ->
            label.visibility = if (reviewed(event)) View.VISIBLE else View.GONE
            (label.parent?.parent as? View)?.contentDescription = listOfNotNull(detectionEventTime(event), event.subLabel, if (reviewed(event)) context.getString(R.string.review_title) else null).joinToString(" · ")
        }
        // With nothing unread the button is disabled and drawn at half opacity.
        readAction?.let { action -> action.isEnabled = hasUnread(); action.alpha = if (action.isEnabled) 1f else 0.5f }
    }
}

/**
 * startTime is treated as seconds, e.g. 3661.5 becomes 3661500 ms and is shown in the device's
 * zone; a null, negative, NaN or infinite value falls back to event.time.
 */
fun detectionEventTime(event: NativeEvent): String =
    event.startTime?.takeIf { it.isFinite() && it >= 0.0 }
        ?.let { SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date((it * 1000).toLong())) }
        ?: event.time

fun detectionGroupTimeRange(group: DetectionGroup): String {
    val timed = group.events.filter { event -> event.startTime?.let { it.isFinite() && it >= 0.0 } == true }.sortedBy { it.startTime }
    // With no usable start times it shows the first event's time text; an empty events list makes
    // first() throw.
    if (timed.isEmpty()) return group.events.first().time
    val first = timed.first()
    val last = timed.last()
    // Locale.ROOT with the default zone gives a calendar-day key that does not depend on the
    // user's locale.
    val dayFormat = SimpleDateFormat("yyyyMMdd", Locale.ROOT)
    val startDate = Date((first.startTime!! * 1000).toLong())
    val endDate = Date((last.startTime!! * 1000).toLong())
    // A range that crosses midnight shows a short date before both ends.
    if (dayFormat.format(startDate) != dayFormat.format(endDate)) {
        val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT)
        return "${dateFormat.format(startDate)} ${detectionEventTime(first)} – ${dateFormat.format(endDate)} ${detectionEventTime(last)}"
    }
    // The date is shown only when the range is not on today.
    val datePrefix = if (dayFormat.format(Date()) == dayFormat.format(startDate)) "" else DateFormat.getDateInstance(DateFormat.SHORT).format(startDate) + " · "
    // One time alone is shown when the first and last start times are equal, such as when there is
    // only one timed event.
    return datePrefix + detectionEventTime(first) + (if (first.startTime != last.startTime) " – ${detectionEventTime(last)}" else "")
}
