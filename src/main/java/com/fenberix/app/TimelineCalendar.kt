/*
 * Holds the date picker's state: the selected day and the shown month. Both are kept as epoch
 * millis at local midnight in the given zone and locale. select moves both values, while moveMonth
 * changes only the shown month. cells lays the month out as a 42-cell grid that starts on the
 * locale's first weekday.
 */
package com.fenberix.app

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class TimelineCalendar(initial: Long, private val locale: Locale, private val zone: TimeZone) {
    var selected = dayStart(initial)
        private set
    var month = calendar(selected).apply { set(Calendar.DAY_OF_MONTH, 1) }.timeInMillis
        private set

    private fun calendar(value: Long) = Calendar.getInstance(zone, locale).apply { timeInMillis = value }

    fun dayStart(value: Long): Long = calendar(value).apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    fun select(value: Long) {
        selected = dayStart(value)
        month = calendar(selected).apply { set(Calendar.DAY_OF_MONTH, 1) }.timeInMillis
    }

    fun moveMonth(delta: Int) {
        month = calendar(month).apply { add(Calendar.MONTH, delta) }.timeInMillis
    }

    fun relativeDay(now: Long, delta: Int): Long =
        calendar(dayStart(now)).apply { add(Calendar.DAY_OF_MONTH, delta) }.timeInMillis

    /**
     * Rotates the Calendar day constants to begin at the locale's first day. For example, first =
     * MONDAY (2) gives 2..7 and then 1 (Sunday).
     */
    fun weekDays(): List<Int> = calendar(month).firstDayOfWeek.let { first -> List(7) { (it + first - Calendar.SUNDAY) % 7 + Calendar.SUNDAY } }

    // Six weeks of cells; days outside the shown month are null.
    fun cells(): List<Long?> {
        val month = calendar(month)
        // Counts the blank leading cells before day 1. A month starting on Wednesday (4) with
        // Monday first gives (4 - 2 + 7) % 7 = 2.
        val offset = (month[Calendar.DAY_OF_WEEK] - month.firstDayOfWeek + 7) % 7
        val days = month.getActualMaximum(Calendar.DAY_OF_MONTH)
        return List(42) { index ->
            (index - offset + 1).takeIf { it in 1..days }?.let {
                calendar(this.month).apply { set(Calendar.DAY_OF_MONTH, it) }.timeInMillis
            }
        }
    }
}
