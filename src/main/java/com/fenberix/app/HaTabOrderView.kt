/*
 * Lists dashboard pages as rows that can be reordered by long-pressing a drag handle and dragging,
 * or by pressing up or down on that handle. Starting a drag stores the current row order in
 * original and a fresh cookie in active, and drag events are handled only when their local state
 * is that cookie. While the pointer moves, preview reorders the rows live, and an auto-scroll
 * runnable scrolls the enclosing ScrollView when the pointer nears its top or bottom edge. On a
 * drop or a key move, commit receives the page ids before and after the move; if it returns false,
 * the earlier order is restored.
 */
package com.fenberix.app

import android.content.ClipData
import android.content.Context
import android.view.DragEvent
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.math.abs

class HaTabOrderView(
    context: Context,
    pages: List<HaDashboardPage>,
    label: (HaDashboardPage) -> String,
    private val valid: () -> Boolean,
    edit: (String) -> Unit,
    private val commit: (List<String>, List<String>) -> Boolean
) : LinearLayout(context) {
    /**
     * A new object is created for each drag and compared by identity with DragEvent.localState, so
     * events from any other drag are ignored.
     */
    private var active: Any? = null
    private var dragged: View? = null
    private var original = emptyList<View>()
    private var accepted = false
    /**
     * Screen-space y of the pointer, kept so autoScroll can re-run preview after scrolling without
     * waiting for a new drag event.
     */
    private var pointerY = 0f
    /**
     * -1 scrolls up, 1 scrolls down and 0 stops autoScroll.
     */
    private var edge = 0
    private val autoScroll = object : Runnable {
        override fun run() {
            val scroll = viewport()
            // Stops rescheduling once the drag ends, the edge is cleared or the ScrollView cannot
            // scroll further in that direction.
            if (active == null || !valid() || edge == 0 || scroll == null || !scroll.canScrollVertically(edge)) return
            // Scrolls 12 dp per tick, with ticks about 32 ms apart; at density 2 that is 24 px per
            // tick.
            scroll.scrollBy(0, edge * (12 * resources.displayMetrics.density).toInt())
            val location = IntArray(2)
            getLocationOnScreen(location)
            // Converts the stored screen y back into this view's coordinates, because scrolling
            // moves the rows under a pointer that has not moved.
            preview(pointerY - location[1])
            postDelayed(this, 32)
        }
    }

    init {
        orientation = VERTICAL
        tag = "ha-organizer-order"
        val ui = ConnectionFormUi(context, true)
        pages.forEach { page ->
            val row = ui.navigation(label(page), haDashboardIcon(page.icon, "")) {
                if (valid()) edit(page.id)
            }
            row.tag = "ha-organizer-page:${page.id}"
            row.setTag(R.id.ha_tab_order_id, page.id)
            // Removes the row's last child; the drag handle added below takes its place at the
            // end.
            row.removeViewAt(row.childCount - 1)
            val control = ImageButton(context).apply {
                tag = "ha-organizer-drag:${page.id}"
                contentDescription = context.getString(R.string.ha_organizer_drag, label(page))
                setImageResource(R.drawable.ic_drag_handle)
                setColorFilter(Palette.muted)
                setBackgroundColor(0)
                setOnClickListener {}
                setOnLongClickListener {
                    if (!valid()) return@setOnLongClickListener false
                    val cookie = Any()
                    active = cookie
                    dragged = row
                    // Snapshot taken before any preview move, used both for commit and for restore
                    // if the drop is not accepted.
                    original = rows()
                    accepted = false
                    if (
                        startDragAndDrop(
                            ClipData.newPlainText("Dashboard", "tab"),
                            View.DragShadowBuilder(row),
                            cookie,
                            0
                        )
                    ) {
                        row.alpha = 0.45f
                        true
                    } else {
                        // If the drag could not start, clears the state so later drag events are
                        // ignored.
                        active = null
                        dragged = null
                        false
                    }
                }
                setOnKeyListener { _, keyCode, event ->
                    if (keyCode !in setOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN) || !valid()) {
                        return@setOnKeyListener false
                    }
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        val before = rows()
                        val from = indexOfChild(row)
                        // Moves one slot up or down, clamped to the ends of the list; UP on the
                        // first row gives target 0, so nothing changes.
                        val target = (from + if (keyCode == KeyEvent.KEYCODE_DPAD_UP) -1 else 1)
                            .coerceIn(0, childCount - 1)
                        if (target != from) {
                            removeView(row)
                            addView(row, target)
                            // If commit rejects the new order, the rows are put back as they were,
                            // and focus is requested on the handle again.
                            if (!commit(ids(before), ids(rows()))) restore(before)
                            requestFocus()
                        }
                    }
                    // Consumes both down and up events for the two arrow keys, so they do not also
                    // move focus.
                    true
                }
            }
            row.addView(control, LayoutParams((48 * resources.displayMetrics.density).toInt(), (48 * resources.displayMetrics.density).toInt()))
            addView(row)
        }
    }

    private fun rows(): List<View> = (0 until childCount).map(::getChildAt)
    /**
     * Reads the page id stored under ha_tab_order_id on each row.
     */
    private fun ids(value: List<View>): List<String> = value.map { it.getTag(R.id.ha_tab_order_id) as String }

    /**
     * Walks up the parent chain to the nearest ScrollView, or returns null if there is none.
     */
    private fun viewport(): ScrollView? {
        var parent = parent
        while (parent != null) {
            if (parent is ScrollView) return parent
            parent = parent.parent
        }
        return null
    }

    /**
     * Re-adds the rows in the given order and resets the faded alpha of the dragged row.
     */
    private fun restore(value: List<View>) {
        removeAllViews()
        value.forEach {
            it.alpha = 1f
            addView(it)
        }
    }

    // Moves the dragged row to the slot whose centre is closest to y.
    private fun preview(y: Float) {
        val dragged = dragged ?: return
        // With rows centred at 24, 72 and 120 and y at 80, the middle row (index 1, distance 8) is
        // nearest, so the dragged row moves there.
        val target = rows().indices.minByOrNull { index ->
            abs(getChildAt(index).top + getChildAt(index).height / 2f - y)
        } ?: return
        val from = indexOfChild(dragged)
        if (from >= 0 && target != from) {
            removeView(dragged)
            addView(dragged, target)
        }
    }

    override fun onDragEvent(event: DragEvent): Boolean {
        // Also refuses events when no drag is active, which is how events from other drags are
        // rejected.
        if (event.localState !== active || active == null) return false
        when (event.action) {
            // Returning true here asks to keep receiving this drag's events.
            DragEvent.ACTION_DRAG_STARTED -> return valid()
            DragEvent.ACTION_DRAG_LOCATION -> {
                if (!valid()) return false
                preview(event.y)
                val location = IntArray(2)
                getLocationOnScreen(location)
                // Stores the pointer in screen coordinates so it can be compared with the
                // ScrollView's on-screen bounds.
                pointerY = event.y + location[1]
                val scroll = viewport()
                if (scroll != null) {
                    scroll.getLocationOnScreen(location)
                    val margin = 32 * resources.displayMetrics.density
                    // Within 32 dp of the ScrollView's top it scrolls up, and within 32 dp of its
                    // bottom it scrolls down; at density 2 each band is 64 px.
                    edge = when {
                        pointerY < location[1] + margin -> -1
                        pointerY > location[1] + scroll.height - margin -> 1
                        else -> 0
                    }
                    // Removing the callback first keeps only one autoScroll chain scheduled at a
                    // time.
                    removeCallbacks(autoScroll)
                    if (edge != 0) post(autoScroll)
                }
                return true
            }
            DragEvent.ACTION_DROP -> {
                // accepted decides at drag end whether the previewed order stays or original is
                // restored.
                accepted = valid() && commit(ids(original), ids(rows()))
                return accepted
            }
            DragEvent.ACTION_DRAG_EXITED -> {
                edge = 0
                removeCallbacks(autoScroll)
                return true
            }
            DragEvent.ACTION_DRAG_ENDED -> {
                removeCallbacks(autoScroll)
                // Any drag that was not accepted, including a drop outside this view, returns the
                // rows to their order at drag start.
                if (!accepted) restore(original)
                dragged?.alpha = 1f
                active = null
                dragged = null
                original = emptyList()
                edge = 0
                return true
            }
        }
        return true
    }

    /**
     * Stops the scroll loop and clears the drag state, so a later event from the old drag no
     * longer matches active.
     */
    override fun onDetachedFromWindow() {
        removeCallbacks(autoScroll)
        active = null
        dragged = null
        original = emptyList()
        super.onDetachedFromWindow()
    }
}
