/*
 * Shows a bottom sheet with zero-padded hour and minute pickers, seeded from the initial timestamp
 * in the default time zone. Confirming writes the picked values into the same calendar, clears
 * seconds and milliseconds, dismisses the sheet, then passes the new timestamp to onSelect, so the
 * calendar date itself stays unchanged.
 */
package com.fenberix.app

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import java.util.Calendar
import java.util.Locale

class FrigateTimeSheet(context: Context, title: String, initial: Long, private val onSelect: (Long) -> Unit) : SelectionBottomSheet(context, title) {
    private val date = Calendar.getInstance().apply { timeInMillis = initial }
    private lateinit var hours: NumberPicker
    private lateinit var minutes: NumberPicker

    override fun createSheetContent() = LinearLayout(context).apply {
        gravity = Gravity.CENTER
        setPadding(dp(16), dp(8), dp(16), dp(8))
        hours = createPicker(23, date.get(Calendar.HOUR_OF_DAY), "frigate-time-hour")
        minutes = createPicker(59, date.get(Calendar.MINUTE), "frigate-time-minute")
        addView(hours, LinearLayout.LayoutParams(dp(88), dp(144)))
        addView(TextView(context).apply { text = ":"; textSize = 24f; setTextColor(Palette.text) })
        addView(minutes, LinearLayout.LayoutParams(dp(88), dp(144)))
    }

    override fun createSheetFooter(): View? = LinearLayout(context).apply {
        setPadding(dp(20), dp(8), dp(20), dp(16))
        val ui = ConnectionFormUi(context)
        addView(ui.action(context.getString(android.R.string.ok), primary = true) {
            date.set(Calendar.HOUR_OF_DAY, hours.value)
            date.set(Calendar.MINUTE, minutes.value)
            // For example, an initial time of 10:15:42.500 with 14:05 picked yields 14:05:00.000
            // on the same day.
            date.set(Calendar.SECOND, 0)
            date.set(Calendar.MILLISECOND, 0)
            dismiss()
            onSelect(date.timeInMillis)
        }.apply { tag = "frigate-time-confirm" }, LinearLayout.LayoutParams(-1, -2))
    }

    private fun LinearLayout.createPicker(max: Int, initial: Int, tag: String) = NumberPicker(context).apply {
        minValue = 0
        maxValue = max
        value = initial
        // Labels are indexed by value because minValue is 0, so the value 7 is shown as 07.
        displayedValues = (0..max).map { "%02d".format(Locale.getDefault(), it) }.toTypedArray()
        this.tag = tag
        // Keeps the picker's text field from taking focus, so values change only by scrolling.
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) setTextColor(Palette.text)
    }
}
