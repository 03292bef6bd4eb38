/*
 * Builds a vertical list with one row per camera. Each row has an icon, the camera name, a line
 * with its source and categories, optional personalize and settings buttons, a visibility switch
 * and a reorder handle. Both the handle's Move up / Move down menu and a drag started by
 * long-pressing the handle go through move. move keeps the shared keys list and the child order in
 * step, reports the new order through onOrder, and announces the row's new position. While a drag
 * is over a row, that row is highlighted and the nearest enclosing ScrollView scrolls.
 */
package com.fenberix.app

import android.content.ClipData
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.DragEvent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.TooltipCompat
import java.text.NumberFormat

class CameraArrangementView(
    context: Context,
    rows: List<CameraArrangementRow>,
    private val onOrder: (List<String>) -> Unit,
    private val onVisibility: (String, Boolean) -> Unit,
    private val onOpen: ((String, View) -> Unit)? = null,
    private val onPersonalize: ((String) -> Unit)? = null
) : LinearLayout(context) {
    /**
     * Holds the current order and is changed in place, so listeners created during construction
     * read the latest order when they run.
     */
    private val keys = rows.map(CameraArrangementRow::key).toMutableList()
    /**
     * Maps each key to its row so move can relocate the row and the drag shadow can draw the whole
     * row rather than just the handle.
     */
    private val rowViews = linkedMapOf<String, View>()

    init {
        orientation = VERTICAL
        tag = "camera-arrangement"
        rows.forEach { row ->
            val line = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                tag = "camera-arrangement-row:${row.key}"
                // Personalize takes priority for a tap on the row. When both callbacks are given,
                // settings can be reached only through its own button. When neither is given,
                // tapping the row does nothing.
                when {
                    onPersonalize != null -> setOnClickListener { onPersonalize.invoke(row.key) }
                    onOpen != null -> setOnClickListener { onOpen.invoke(row.key, this) }
                }
            }
            row.source.iconView(context).also {
                line.addView(it, LinearLayout.LayoutParams(dp(18), dp(18)).apply { marginEnd = dp(8) })
            }
            val labels = LinearLayout(context).apply { orientation = VERTICAL }
            labels.addView(TextView(context).apply {
                text = row.name
                textSize = 14f
                setTextColor(Palette.text)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            })
            labels.addView(TextView(context).apply {
                // Blank parts are dropped before joining, so a blank categories value shows the
                // source title alone, without a trailing separator.
                text = listOf(row.source.title, row.categories).filter(String::isNotBlank).joinToString(" · ")
                textSize = 11f
                setTextColor(Palette.muted)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            })
            line.addView(labels, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (onPersonalize != null) {
                ImageButton(context).apply {
                    tag = "camera-personalize:${row.key}"
                    setImageResource(R.drawable.ic_pencil)
                    setColorFilter(Palette.text); setBackgroundColor(Color.TRANSPARENT); setPadding(dp(12), dp(12), dp(12), dp(12)); contentDescription = context.getString(R.string.camera_display_name)
                    TooltipCompat.setTooltipText(this, contentDescription)
                    setOnClickListener { onPersonalize.invoke(row.key) }
                    line.addView(this, LinearLayout.LayoutParams(dp(44), dp(44)))
                }
            }
            if (onOpen != null) {
                ImageButton(context).apply {
                    tag = "camera-settings:${row.key}"
                    setImageResource(R.drawable.ic_settings)
                    setColorFilter(Palette.text); setBackgroundColor(Color.TRANSPARENT); setPadding(dp(12), dp(12), dp(12), dp(12))
                    contentDescription = context.getString(R.string.camera_settings_name, row.name)
                    TooltipCompat.setTooltipText(this, contentDescription)
                    setOnClickListener { onOpen.invoke(row.key, this) }
                    line.addView(this, LinearLayout.LayoutParams(dp(48), dp(48)))
                }
            }
            SwitchCompat(context).apply {
                applyAccentTint()
                tag = "camera-visibility:${row.key}"
                contentDescription = context.getString(R.string.camera_visibility_name, row.name)
                // The checked state is set before the listener is attached, so the initial value
                // does not trigger onVisibility.
                isChecked = row.visible; isEnabled = row.enabled
                setOnCheckedChangeListener { _, checked -> onVisibility(row.key, checked) }
                line.addView(this)
            }
            ImageButton(context).apply {
                tag = "camera-reorder:${row.key}"
                setImageResource(R.drawable.ic_drag_handle)
                setColorFilter(Palette.muted); setBackgroundColor(Color.TRANSPARENT); setPadding(dp(14), dp(14), dp(14), dp(14))
                contentDescription = context.getString(R.string.camera_reorder_name, row.name)
                TooltipCompat.setTooltipText(this, contentDescription)
                setOnClickListener {
                    PopupMenu(context, it).apply {
                        // Both enable checks run each time the menu opens, against the order at
                        // that moment. Item 1 moves up and item 2 moves down.
                        menu.add(0, 1, 0, R.string.camera_move_up).isEnabled = keys.indexOf(row.key) > 0
                        menu.add(0, 2, 1, R.string.camera_move_down).isEnabled = keys.indexOf(row.key) < keys.lastIndex
                        // The target is the neighbour one position up or down. Moving up places
                        // the row before that neighbour, and moving down places it after. An index
                        // off either end gives null, so nothing moves.
                        setOnMenuItemClickListener { item ->
                            keys.getOrNull(keys.indexOf(row.key) + if (item.itemId == 1) -1 else 1)
                                ?.let { target -> move(row.key, target, item.itemId == 2) }
                            true
                        }
                        show()
                    }
                }
                // The row key is passed as the drag's local state, which the row drag listeners
                // read; the clip itself carries empty text.
                setOnLongClickListener { startDragAndDrop(ClipData.newPlainText("camera", ""), View.DragShadowBuilder(rowViews.getValue(row.key)), row.key, 0) }
                line.addView(this, LinearLayout.LayoutParams(dp(48), dp(48)))
            }
            line.setOnDragListener { target, event ->
                val moving = event.localState as? String ?: return@setOnDragListener false
                if (moving !in keys) return@setOnDragListener false
                when (event.action) {
                    DragEvent.ACTION_DRAG_ENTERED -> target.setBackgroundColor(Palette.surface)
                    DragEvent.ACTION_DRAG_LOCATION -> autoScroll(target, event.y)
                    DragEvent.ACTION_DRAG_EXITED, DragEvent.ACTION_DRAG_ENDED -> target.setBackgroundColor(Color.TRANSPARENT)
                    DragEvent.ACTION_DROP -> {
                        target.setBackgroundColor(Color.TRANSPARENT)
                        // A drop on the lower half of the target places the moving row after it,
                        // and a drop on the upper half places it before. For example, on a row
                        // 68px high, y = 40 is past the midpoint of 34, so the row goes after.
                        move(moving, row.key, event.y > target.height / 2f)
                    }
                }
                // Returning true for every accepted event, including ACTION_DRAG_STARTED, keeps
                // this row receiving the rest of the drag.
                true
            }
            rowViews[row.key] = line
                addView(line, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(68)))
        }
    }

    /**
     * Only the moved row is detached and reinserted. This works because rows are the only children
     * and were added in keys order.
     */
    private fun move(moving: String, target: String, after: Boolean) {
        val updated = CameraArrangement.move(keys, moving, target, after)
        // This is a content comparison, so an unchanged order, such as a drop onto the row itself,
        // skips the view change, the callback and the announcement.
        if (updated == keys) return
        keys.clear(); keys.addAll(updated)
        val row = rowViews.getValue(moving)
        removeView(row)
        // The row has already been removed, so its index in keys equals its child index among the
        // remaining rows.
        addView(row, keys.indexOf(moving))
        onOrder(keys.toList())
        // Numbers are formatted for the first configured locale. The position is 1-based, so the
        // third of five rows is announced with 3 and 5.
        val number = NumberFormat.getIntegerInstance(resources.configuration.locales[0])
        row.announceForAccessibility(context.getString(R.string.camera_order_position, number.format(keys.indexOf(moving) + 1L), number.format(keys.size.toLong())))
    }

    /**
     * Runs on every drag location event, so scrolling repeats while the pointer stays near an
     * edge. Without a ScrollView ancestor it does nothing.
     */
    private fun autoScroll(target: View, y: Float) {
        var parent = parent
        while (parent != null && parent !is ScrollView) parent = parent.parent
        val scroll = parent as? ScrollView ?: return
        val targetY = IntArray(2).also { target.getLocationOnScreen(it) }
        val scrollY = IntArray(2).also(scroll::getLocationOnScreen)
        // Converts the pointer to the scroll view's coordinates through screen positions. For
        // example, a target top at 500, y at 20 and a scroll top at 480 give 40, which is within
        // 64dp of the top at density 1, so the view scrolls up by 24.
        val drag = targetY[1] + y - scrollY[1]
        when {
            drag < dp(64) -> scroll.smoothScrollBy(0, -dp(24))
            drag > scroll.height - dp(64) -> scroll.smoothScrollBy(0, dp(24))
        }
    }

    /**
     * Truncates toward zero. For example, 18 at density 2.625 gives 47.25, which becomes 47.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

}
