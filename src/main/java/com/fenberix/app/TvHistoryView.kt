/*
 * Shows events as a D-pad-navigable grid split into pages, one grid per page. The pages are built
 * once from the events, with capacity columns times rowsPerPage and dayKey as the grouping key.
 * showPage rebuilds the grid for one page and replaces cells. Each cell's key listener moves focus
 * inside that list or turns the page at an edge. cells and currentPage are shared by all of these,
 * so every focus request made after a page turn must read cells only after showPage has replaced
 * it.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The Android TV events/notifications page. Events are shown in pages of cells that are
 * navigated with the D-pad.
 */
class TvHistoryView(
    context: Context,
    events: List<NativeEvent>,
    /** true = notifications page (wide rows); false = history (image grid). */
    private val inbox: Boolean,
    private val unread: Set<String>,
    selectedId: String?,
    private val title: (NativeEvent) -> String,
    private val camera: (NativeEvent) -> String,
    private val thumbnail: (NativeEvent, ImageView) -> Unit,
    private val onSelect: (String) -> Unit,
    private val onOpen: (NativeEvent) -> Unit,
) : LinearLayout(context) {
    private val columns = tvHistoryColumns(inbox)
    /**
     * A missing textSize setting passes null to Appearance.textScale; the scale then sizes every
     * label and the history details strip.
     */
    private val textScale = Appearance.textScale(
        context.getSharedPreferences("fenberix-settings", Context.MODE_PRIVATE).getString("textSize", null),
    )
    private val rowsPerPage = tvHistoryRows(inbox, textScale)
    /**
     * The page capacity is the full grid, e.g. 3 columns by 2 rows gives at most 6 events per
     * page.
     */
    private val pages = tvHistoryPages(events, columns * rowsPerPage, ::dayKey)
    private val caption = label("", 12, Palette.muted)
    private val content = LinearLayout(context).apply { orientation = VERTICAL }
    /**
     * Holds the current page's cells in grid order (index = row * columns + column); the key
     * handlers index into it, so it must match what is on screen.
     */
    private var cells: List<View> = emptyList()
    /**
     * indexOfFirst returns -1 when no page holds selectedId, so the view starts on page 0.
     */
    var currentPage = pages.indexOfFirst { page -> page.any { it.id == selectedId } }.coerceAtLeast(0)
        private set

    init {
        tag = "tv-history-pages"
        orientation = VERTICAL
        addView(caption, LayoutParams(LayoutParams.MATCH_PARENT, dp(30)))
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        showPage(currentPage)
    }

    /**
     * Changes page only when the id is found on a different page, then focuses its cell, or the
     * first cell when none is tagged with it.
     */
    fun focusSelection(selectedId: String?) {
        val selectedPage = pages.indexOfFirst { page -> page.any { it.id == selectedId } }
        if (selectedPage >= 0 && selectedPage != currentPage) showPage(selectedPage)
        val marker = if (inbox) "tv-notification" else "tv-event"
        (cells.firstOrNull { it.tag == "$marker:$selectedId" } ?: cells.firstOrNull())?.requestFocus()
    }

    private fun showPage(index: Int) {
        // With no pages the upper bound is -1, raised to 0, so the index becomes 0 and the lookup
        // below yields an empty list.
        currentPage = index.coerceIn(0, (pages.size - 1).coerceAtLeast(0))
        content.removeAllViews()
        val items = pages.getOrNull(currentPage).orEmpty()
        // The caption takes its day from the page's first event, e.g. the third of five pages
        // reads "<day>   ·   3 / 5"; an empty page gets a blank caption.
        caption.text = items.firstOrNull()?.let { "${dayLabel(it)}   ·   ${currentPage + 1} / ${pages.size}" }.orEmpty()
        if (items.isEmpty()) {
            content.addView(
                label(context.getString(R.string.notifications_empty), 16, Palette.muted).apply {
                    gravity = Gravity.CENTER
                },
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
            )
        }
        // Rebuilt on every call, so listeners from the previous page are dropped with their views.
        cells = items.map(::eventCell)
        repeat(rowsPerPage) { row ->
            content.addView(
                LinearLayout(context).apply {
                    repeat(columns) { column ->
                        val cell = cells.getOrNull(row * columns + column) ?: View(context)
                        addView(
                            cell,
                            LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply {
                                if (column > 0) marginStart = dp(12)
                            },
                        )
                    }
                },
                LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f).apply {
                    if (row > 0) topMargin = dp(if (inbox) 4 else 12)
                },
            )
        }
        // Only key-down events are handled; returning false lets the default focus search handle
        // the key.
        cells.forEachIndexed { index, cell ->
            cell.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> when {
                        // A nonzero remainder means the cell is not in the first column.
                        index % columns > 0 -> {
                            cells[index - 1].requestFocus()
                            true
                        }
                        // Only the history grid turns pages sideways; the previous page's last
                        // cell takes focus.
                        !inbox && currentPage > 0 -> {
                            showPage(currentPage - 1)
                            cells.lastOrNull()?.requestFocus()
                            true
                        }
                        else -> false
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> when {
                        // The second test stops focus at the last real cell of a short final row.
                        index % columns < columns - 1 && index < cells.lastIndex -> {
                            cells[index + 1].requestFocus()
                            true
                        }
                        !inbox && currentPage < pages.lastIndex -> {
                            showPage(currentPage + 1)
                            cells.firstOrNull()?.requestFocus()
                            true
                        }
                        else -> false
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> when {
                        index >= columns -> {
                            cells[index - columns].requestFocus()
                            true
                        }
                        currentPage > 0 -> {
                            showPage(currentPage - 1)
                            // Finds the first index of the new page's last row, e.g. 7 cells in 3
                            // columns gives 6; coming from column 1 the target 7 is capped to 6.
                            val lastRow = ((cells.lastIndex) / columns) * columns
                            cells.getOrNull((lastRow + index % columns).coerceAtMost(cells.lastIndex))?.requestFocus()
                            true
                        }
                        else -> false
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> when {
                        // Moves straight down only when a real cell exists below; otherwise the
                        // next page opens with focus in the same column of its first row.
                        index + columns < cells.size -> {
                            cells[index + columns].requestFocus()
                            true
                        }
                        currentPage < pages.lastIndex -> {
                            showPage(currentPage + 1)
                            cells.getOrNull(index % columns)?.requestFocus()
                            true
                        }
                        else -> false
                    }
                    else -> false
                }
            }
        }
        // Called after every rebuild, once the new cells are in the layout.
        TvRemoteSupport.install(this)
    }

    /**
     * Uses the event's stored bitmap when present; otherwise the image is filled later through the
     * thumbnail callback.
     */
    private fun eventCell(event: NativeEvent): View = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        setBackgroundColor(Palette.black)
        event.thumbnail?.let(::setImageBitmap)
    }.let { image ->
        val details = LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), dp(6), dp(12), dp(6))
            addView(label(title(event), if (inbox) 16 else 14, Palette.text).apply {
                setTypeface(typeface, Typeface.BOLD)
            })
            addView(label("${camera(event)} · ${event.time}", 12, Palette.muted))
        }
        LinearLayout(context).apply {
            // focusSelection finds a cell by this "marker:id" tag.
            tag = "${if (inbox) "tv-notification" else "tv-event"}:${event.id}"
            orientation = if (inbox) HORIZONTAL else VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            background = GradientDrawable().apply {
                setColor(Palette.card)
                cornerRadius = dp(6).toFloat()
            }
            clipToOutline = true
            isFocusable = true
            setTag(R.id.tv_camera_tile, true)
            // Children cannot take focus, so the whole card is the single D-pad target.
            descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
            contentDescription = "${title(event)}, ${camera(event)}, ${dayLabel(event)}, ${event.time}"
            if (inbox) {
                addView(View(context).apply {
                    tag = "tv-unread:${event.id}"
                    // The accent stripe marks ids in the unread set; other rows keep a transparent
                    // stripe of the same width so columns line up.
                    setBackgroundColor(if (unread.contains(event.id)) Palette.accent else Color.TRANSPARENT)
                }, LayoutParams(dp(3), LayoutParams.MATCH_PARENT))
                addView(image, LayoutParams(dp(76), LayoutParams.MATCH_PARENT))
                addView(details, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
                // The affordance is decorative — the card itself is the focusable button.
                addView(ImageView(context).apply {
                    setImageResource(R.drawable.ic_chevron_right)
                    setColorFilter(Palette.muted)
                }, LayoutParams(dp(16), dp(16)).apply { marginEnd = dp(8) })
            } else {
                addView(image, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
                // The details strip grows with the text scale, e.g. a scale of 1.5 gives 72dp.
                addView(details, LayoutParams(LayoutParams.MATCH_PARENT, (dp(48) * textScale).toInt()))
            }
            // Focus alone reports the selection; a click reports it again before opening the
            // event.
            setOnFocusChangeListener { _, hasFocus -> if (hasFocus) onSelect(event.id) }
            setOnClickListener {
                onSelect(event.id)
                onOpen(event)
            }
            if (event.thumbnail == null) {
                // Deferred to a later frame and skipped if this cell was detached by a page change
                // in the meantime.
                post { if (image.isAttachedToWindow) thumbnail(event, image) }
            }
        }
    }

    // Groups events into pages by calendar day.
    private fun dayKey(event: NativeEvent): String = event.startTime?.let {
        // startTime is in seconds; Locale.ROOT keeps the key's digits fixed, and the day follows
        // the default time zone. Events without a start time all share the empty key.
        SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date((it * 1000).toLong()))
    }.orEmpty()

    /**
     * Today's events get the localized "today" string; other days use the locale's medium date
     * format.
     */
    private fun dayLabel(event: NativeEvent): String = event.startTime?.let { seconds ->
        val millis = (seconds * 1000).toLong()
        when {
            DateUtils.isToday(millis) -> context.getString(R.string.notifications_today)
            else -> DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(millis))
        }
    }.orEmpty()

    private fun label(value: String, size: Int, color: Int) = TextView(context).apply {
        text = value
        // textSize is in sp, so a size of 12 at scale 1.5 renders at 18sp.
        textSize = size * textScale
        setTextColor(color)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * Converts dp to pixels and truncates, e.g. 12dp at density 2.625 gives 31px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
