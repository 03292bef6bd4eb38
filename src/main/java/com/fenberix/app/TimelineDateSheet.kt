/*
 * Bottom sheet that shows a month calendar backed by a TimelineCalendar and passes the chosen day
 * start to onSelect when confirmed. createSheetContent stores the column in content and draws it.
 * Every change (a day tap, the month arrows, Today or Yesterday) updates the model and then
 * rebuilds the whole grid through render. The footer shows the selected day as a full date.
 * updateConfirm writes to confirm, which stays null until the footer is created, so earlier calls
 * leave the label alone.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.TooltipCompat

import java.text.DateFormat
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class TimelineDateSheet(
    context: Context, initial: Long, private val confirmLabel: Int = R.string.timeline_show_day,
    private val onSelect: (Long) -> Unit,
) : SelectionBottomSheet(context, context.getString(R.string.timeline_date_title)) {
    /**
     * The first configured locale drives month names, weekday labels and the calendar's first
     * weekday.
     */
    private val locale = context.resources.configuration.locales.get(0)
    private val zone = TimeZone.getDefault()
    private val model = TimelineCalendar(initial, locale, zone)
    private val ui = ConnectionFormUi(context)
    private lateinit var content: LinearLayout
    private var confirm: TextView? = null
    override val maxHeightFraction = 0.7f

    override fun createSheetContent(): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), 0, dp(16), dp(4))
        // content must be assigned before render runs, because render clears and fills it.
        content = this
        render()
    }

    private fun text(value: String, size: Int, color: Int = Palette.text) =
        ui.text(value, size, color).apply { gravity = Gravity.CENTER }

    private fun select(value: Long) {
        // Selecting also resets the shown month to the selected day's month, so Today or Yesterday
        // jump back from any browsed month. After that, the grid and the footer label are
        // refreshed.
        model.select(value); render(); updateConfirm()
    }

    private fun render() {
        // Removes every row so each render builds the header, weekday row, six weeks and shortcuts
        // from scratch.
        content.removeAllViews()
        // LLLL gives the standalone month name, formatted in the same zone as the model.
        val monthFormat = SimpleDateFormat("LLLL yyyy", locale).apply { timeZone = zone }
        content.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(arrowButton(false), LinearLayout.LayoutParams(dp(48), dp(48)))
            addView(text(monthFormat.format(Date(model.month)), 17).apply {
                tag = "calendar-month"
                setTypeface(typeface, Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(arrowButton(true), LinearLayout.LayoutParams(dp(48), dp(48)))
        })
        // shortWeekdays is indexed by the Calendar day constants 1..7 that weekDays returns, so
        // the values index it directly.
        val symbols = DateFormatSymbols(locale).shortWeekdays
        content.addView(LinearLayout(context).apply {
            model.weekDays().forEach { day ->
                addView(
                    text(symbols[day], 11, Palette.muted),
                    LinearLayout.LayoutParams(0, dp(28), 1f)
                )
            }
        })
        val dayFormat = DateFormat.getDateInstance(DateFormat.FULL, locale).apply { timeZone = zone }
        // Today's midnight, compared with the cell instants to outline the current day.
        val today = model.dayStart(System.currentTimeMillis())
        // cells always returns 42 entries, so chunks of seven give six rows.
        model.cells().chunked(7).forEach { week ->
            content.addView(LinearLayout(context).apply {
                week.forEach { instant ->
                    val label = instant?.let {
                        Calendar.getInstance(zone, locale).apply { timeInMillis = it }
                            .get(Calendar.DAY_OF_MONTH).toString()
                    }.orEmpty()
                    // Exact millis equality works because the selection and the cells are both
                    // local midnights in the same zone.
                    val selectedDay = instant == model.selected
                    addView(text(label, 14, if (selectedDay) Color.WHITE else Palette.text).apply {
                        minimumHeight = dp(44)
                        // Padding cells are blank and hidden from accessibility services. They get
                        // no tag, click listener or background.
                        if (instant == null) importantForAccessibility =
                            View.IMPORTANT_FOR_ACCESSIBILITY_NO
                        else {
                            tag = "calendar-day:$instant"
                            isSelected = selectedDay
                            isFocusable = true
                            contentDescription = dayFormat.format(Date(instant))
                            background = GradientDrawable().apply {
                                cornerRadius = dp(6).toFloat()
                                setColor(if (selectedDay) Palette.accent else Color.TRANSPARENT)
                                // Today gets an accent outline only when it is not selected, since
                                // the selected fill already marks it.
                                if (instant == today && !selectedDay) setStroke(dp(1), Palette.accent)
                            }
                            setOnClickListener { select(instant) }
                        }
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                        setMargins(dp(1), dp(1), dp(1), dp(1))
                    })
                }
            })
        }
        content.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            listOf(R.string.timeline_today to 0, R.string.timeline_yesterday to -1).forEach { (label, delta) ->
                addView(ui.action(context.getString(label), false) {
                    // Delta 0 gives today's start and -1 gives yesterday's, computed at click time
                    // rather than when the sheet was drawn.
                    select(model.relativeDay(System.currentTimeMillis(), delta))
                }.apply { tag = if (delta == 0) "calendar-today" else "calendar-yesterday" }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    setMargins(dp(4), dp(8), dp(4), 0)
                })
            }
        })
    }

    private fun arrowButton(next: Boolean) = ImageButton(context).apply {
        setImageResource(R.drawable.ic_chevron_right)
        // The same right chevron is rotated 180 degrees for the previous-month button.
        rotation = if (next) 0f else 180f
        setColorFilter(Palette.text)
        setBackgroundColor(Color.TRANSPARENT)
        setPadding(dp(12), dp(12), dp(12), dp(12))
        tag = if (next) "calendar-next" else "calendar-previous"
        contentDescription = context.getString(
            if (next) R.string.timeline_next_month else R.string.timeline_previous_month
        )
        TooltipCompat.setTooltipText(this, contentDescription)
        // Changing month keeps the selection and footer label and redraws only the grid.
        setOnClickListener { model.moveMonth(if (next) 1 else -1); render() }
    }

    override fun createSheetFooter(): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(8), dp(20), dp(16))
        // confirm is set before updateConfirm runs, so the label shows the initial selection.
        confirm = text("", 12, Palette.muted).apply { tag = "calendar-selection" }.also { view ->
            addView(view, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        updateConfirm()
        addView(
            ui.action(
                context.getString(confirmLabel),
                true
            ) { val value = model.selected; dismiss(); onSelect(value) }.apply { tag = "calendar-confirm" },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) }
        )
    }

    private fun updateConfirm() {
        val dateFormat =
            DateFormat.getDateInstance(DateFormat.FULL, locale).apply { timeZone = zone }
        // Does nothing until the footer has created confirm.
        confirm?.text = dateFormat.format(Date(model.selected))
    }
}
