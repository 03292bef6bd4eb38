/*
 * Paging helpers for TV event history: when to fetch more, how to split items into pages, and the
 * grid size for inbox versus the wide layout.
 */
package com.fenberix.app

import kotlin.ranges.coerceAtLeast

/**
 * Asks for more within the last five items, e.g. total 20 triggers from position 15.
 */
fun tvShouldLoadHistory(
    position: Int,
    total: Int,
    hasMore: Boolean,
    loading: Boolean,
    error: Boolean
): Boolean =
    position >= 0 &&
        hasMore &&
        !loading &&
        !error &&
        total > 0 &&
        position >= (total - 5).coerceAtLeast(0)

/**
 * Groups by day first, so no page mixes two days.
 */
fun <T> tvHistoryPages(
    items: List<T>,
    pageSize: Int,
    day: (T) -> String
): List<List<T>> =
    items.groupBy(day).values.flatMap { it.chunked(pageSize) }

fun tvHistoryColumns(inbox: Boolean): Int =
    if (inbox) 1 else 5

fun tvHistoryRows(inbox: Boolean, textScale: Float): Int =
    when {
        !inbox -> 1
        textScale > 1.1f -> 4
        else -> 5
    }
