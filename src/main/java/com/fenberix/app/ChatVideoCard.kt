/*
 * Builds the chat card for a video event: a thumbnail, the camera label and the start time, then
 * play and chevron icons, all in one focusable row that calls onOpen when clicked. Text sizes
 * follow the stored textSize setting. Child views are hidden from accessibility, and the row's
 * content description reads out title, camera and time instead. A stored event thumbnail is shown
 * directly. Otherwise a camera icon shows, and the thumbnail callback runs on first draw to load
 * one. Tags carrying the event id identify each part.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import java.text.DateFormat
import java.util.Date

fun chatVideoCard(
    context: Context,
    event: NativeEvent,
    cameraLabel: String,
    thumbnail: (ImageView) -> Unit,
    onOpen: () -> Unit,
): View {
    val textScale = Appearance.textScale(
        context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE)
            .getString("textSize", null)
    )
    // Truncates rather than rounds; 12 at density 2.625 gives 31.5, so 31.
    fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
    fun label(text: String, sp: Int, color: Int) = TextView(context).apply {
        this.text = text
        textSize = sp * textScale
        setTextColor(color)
        includeFontPadding = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    val camera = cameraLabel.trim().ifBlank { "—" }
    // startTime is treated as seconds, so 1.5 becomes 1500 ms; a null, non-finite or out-of-range
    // value shows a dash.
    val moment = event.startTime
        ?.times(1_000.0)
        ?.takeIf { it.isFinite() && it >= Long.MIN_VALUE && it < Long.MAX_VALUE }
        ?.let {
            DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM,
                DateFormat.SHORT,
                context.resources.configuration.locales[0],
            ).format(Date(it.toLong()))
        }
        ?: "—"
    val title = context.getString(R.string.chat_video_open)
    // requested limits the callback to one call per view even though onDraw repeats, and it is
    // never reset when the image changes.
    val thumb = object : AppCompatImageView(context) {
        private var requested = false
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // Ask for the thumbnail once, when the view is first drawn
            if (event.thumbnail == null && !requested) {
                requested = true
                thumbnail(this)
            }
        }
    }.apply {
        tag = "chat-event-thumb:${event.id}"
        scaleType = ImageView.ScaleType.CENTER_CROP
        background = GradientDrawable().apply {
            setColor(Palette.surface); cornerRadius = dp(8).toFloat()
        }
        // Makes the image follow the rounded background corners.
        clipToOutline = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        if (event.thumbnail != null) setImageBitmap(event.thumbnail)
        else setImageResource(R.drawable.ic_videocam)
    }
    return LinearLayout(context).apply {
        tag = "chat-event:${event.id}"
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), dp(16), dp(16), dp(16))
        minimumHeight = dp(96)
        background = GradientDrawable().apply {
            setColor(Palette.card); cornerRadius = dp(12).toFloat()
        }
        isFocusable = true
        contentDescription = "$title, $camera, $moment"
        setOnClickListener { onOpen() }
        addView(thumb, LinearLayout.LayoutParams(dp(96), dp(64)))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(label(camera, 15, Palette.text).apply {
                tag = "chat-event-camera:${event.id}"
                setTypeface(typeface, Typeface.BOLD)
            })
            addView(label(moment, 13, Palette.muted).apply {
                tag = "chat-event-time:${event.id}"
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(8) })
        }, LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f,
        ).apply { leftMargin = dp(16); rightMargin = dp(12) })
        // Decorative icons, tinted with the text color.
        listOf(R.drawable.ic_play_outline, R.drawable.ic_chevron_right).forEach {
            addView(ImageView(context).apply {
                setImageResource(it)
                setColorFilter(Palette.text)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(dp(20), dp(24)))
        }
    }
}
