/*
 * Builds a hidden row with a title and two buttons, and puts it in the controls' precise-seek slot
 * when that slot exists. Clicks only pass -1 or +1 to the step callback. `update` shows the row
 * and enables the buttons from readiness, position and duration. `setFullscreenPresentation` hides
 * the title and moves the buttons to the end. `requiredCompactWidth` estimates the width the two
 * buttons need.
 */
package com.fenberix.app

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.text.NumberFormat
import kotlin.math.ceil

internal class EventPreciseSeek(
    controls: EventPlaybackControls,
    private val step: (direction: Int) -> Unit,
) {
    private val context = controls.context
    private val ui = ConnectionFormUi(context)
    private val slot = controls.findViewById<LinearLayout>(R.id.event_precise_seek_slot)
    /**
     * Formats 0.1 with exactly one fraction digit in the first configured locale, so a
     * comma-decimal locale shows "0,1".
     */
    private val amount: String = NumberFormat.getNumberInstance(
        context.resources.configuration.locales[0],
    ).apply {
        minimumFractionDigits = 1
        maximumFractionDigits = 1
    }.format(0.1)
    private val label: TextView
    private val back = button(-1)
    private val forward = button(+1)
    private val row = LinearLayout(context)

    private fun button(direction: Int): TextView = TextView(context).apply {
        tag = if (direction < 0) "event-precise-back" else "event-precise-forward"
        // A true minus sign rather than a hyphen precedes the back amount, giving for example
        // "−0.1 s".
        text = "${if (direction < 0) "\u2212" else "+"}$amount s"
        textSize = 13f
        setTextColor(Palette.text)
        gravity = Gravity.CENTER
        minimumHeight = ui.dp(44)
        isFocusable = true
        isClickable = true
        contentDescription = context.getString(
            if (direction < 0) R.string.precise_seek_back else R.string.precise_seek_forward
        )
        // The inset leaves 8 dp above and below the rounded background, so the visible pill is
        // shorter than the 44 dp touch height.
        background = InsetDrawable(GradientDrawable().apply {
            setColor(Palette.surface)
            cornerRadius = ui.dp(9).toFloat()
        }, 0, ui.dp(8), 0, ui.dp(8))
        setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (direction < 0) R.drawable.ic_precise_back else R.drawable.ic_precise_forward,
            0,
            0,
            0,
        )
        compoundDrawableTintList = ColorStateList.valueOf(Palette.text)
        compoundDrawablePadding = ui.dp(6)
        setPaddingRelative(ui.dp(8), 0, ui.dp(8), 0)
        setOnClickListener { step(direction) }
    }

    init {
        label = ui.text(context.getString(R.string.precise_seek_title), 12, Palette.muted).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        row.apply {
            tag = "event-precise-seek"
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            visibility = View.GONE
            addView(label, LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f,
            ))
            addView(back, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ui.dp(44),
            ).apply { marginStart = ui.dp(6) })
            addView(forward, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ui.dp(44),
            ).apply { marginStart = ui.dp(8) })
        }
        // If the controls have no slot, the row is built but never placed on screen.
        slot?.addView(row, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = ui.dp(4) })
    }

    /**
     * For each button this adds the measured text width rounded up, 18 dp, the icon padding and
     * the horizontal padding. The extra 14 dp equals the buttons' start margins (6 + 8). The title
     * is not counted.
     */
    fun requiredCompactWidth(): Int {
        val buttons = listOf(back, forward).sumOf { button ->
            ceil(button.paint.measureText(button.text.toString())).toInt() +
                ui.dp(18) + button.compoundDrawablePadding +
                button.paddingStart + button.paddingEnd
        }
        return buttons + ui.dp(14)
    }

    fun setFullscreenPresentation(fullscreen: Boolean) {
        label.visibility = if (fullscreen) View.GONE else View.VISIBLE
        row.gravity = (if (fullscreen) Gravity.END else Gravity.START) or
            Gravity.CENTER_VERTICAL
        (row.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
            params.bottomMargin = if (fullscreen) 0 else ui.dp(4)
            row.layoutParams = params
        }
    }

    fun update(
        visible: Boolean,
        ready: Boolean = false,
        position: Long = 0,
        duration: Long = 0,
    ) {
        row.visibility = if (visible) View.VISIBLE else View.GONE
        // Back needs a positive position, and forward a position below the last millisecond. For
        // example, with duration 5000 and position 4999, forward is disabled. When playback is not
        // ready, both buttons are disabled and drawn at 38% opacity.
        back.isEnabled = ready && position > 0
        forward.isEnabled = ready && position < duration - 1
        back.alpha = if (back.isEnabled) 1f else 0.38f
        forward.alpha = if (forward.isEnabled) 1f else 0.38f
    }
}
