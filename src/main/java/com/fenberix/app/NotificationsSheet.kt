/*
 * Shows a bottom sheet of notification events with kind filter tabs, a blue dot on unread events,
 * day headings and a footer link to history. The constructor's lambdas supply each event's text,
 * thumbnail and actions, so the sheet only builds views and keeps two pieces of state: the unread
 * ids and the selected kind. updateCount in the toolbar reads count, so createHeaderAccessory must
 * run before createSheetToolbar. renderRows is the one redraw path, used when the content is
 * built, on tab clicks and after read all; it restyles the tabs first and skips the row list until
 * rows exists.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import java.text.DateFormat
import java.util.Date

class NotificationsSheet(
    context: Context,
    private val events: List<NativeEvent>,
    unreadIds: Set<String>,
    private val title: (NativeEvent) -> String,
    private val cameraName: (NativeEvent) -> String,
    private val narrative: (NativeEvent) -> String,
    private val thumbnail: (NativeEvent, ImageView) -> Unit,
    private val onReadAll: (List<NativeEvent>) -> Unit,
    private val onOpen: (NativeEvent) -> Unit,
    private val onHistory: () -> Unit,
    private val onSettings: () -> Unit
) : SelectionBottomSheet(context, context.getString(R.string.notifications)) {
    override val maxHeightFraction: Float = 0.70f
    /**
     * A copy of the caller's set, so clearing it on read all does not touch unreadIds; it drives
     * only this sheet's dots and count.
     */
    private val unread : MutableSet<String> = unreadIds.toMutableSet()
    /**
     * Starts on Any; renderRows filters events with notificationMatchesKind against this value.
     */
    private var kind : EventKind = EventKind.Any
    /**
     * Insertion order follows EventKind.values(), and renderRows restyles every entry.
     */
    private val tabs = linkedMapOf<EventKind, TextView>()
    private lateinit var count : TextView
    private lateinit var readAll : TextView
    private lateinit var rows : LinearLayout
    /**
     * The size is multiplied by textScale, so 14f becomes 16.8 when textScale is 1.2.
     */
    private fun label(value: String, size: Float, color: Int = Palette.text) = TextView(context).apply { text = value; textSize = size * textScale; setTextColor(color) }

    /**
     * Uses the plural form for unread.size; with 0 unread the read-all button is disabled and
     * dimmed to 45% alpha.
     */
    private fun updateCount() {
        count.text = context.resources.getQuantityString(R.plurals.notifications_unread, unread.size, unread.size)
        readAll.isEnabled = unread.isNotEmpty(); readAll.alpha = if (readAll.isEnabled) 1f else .45f
    }

    override fun createHeaderAccessory(): View = label("", 12f, Palette.accent).also { count = it }

    override fun createSheetToolbar(): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(dp(20), 0, dp(8), 0)
            readAll = label(context.getString(R.string.notifications_read_all), 14f, Palette.muted).apply {
                tag = "notifications-read-all"; gravity = Gravity.CENTER_VERTICAL; minHeight = dp(48); isFocusable = true
                setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_selection_check, 0, 0, 0)
                compoundDrawablePadding = dp(10); compoundDrawablesRelative.filterNotNull().forEach { it.setTint(Palette.muted) }
                setOnClickListener {
                    // The callback gets only listed events that are still unread; clearing unread
                    // and re-rendering then removes every dot and sets the count to zero.
                    onReadAll(events.filter { it.id in unread }); unread.clear(); renderRows(); updateCount()
                }
            }
            addView(readAll, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(FrameLayout(context).apply {
                tag = "notifications-settings"; contentDescription = context.getString(R.string.notifications); isFocusable = true
                // The sheet is dismissed before onSettings runs; the history footer and the event
                // rows do the same.
                setOnClickListener { dismiss(); onSettings() }
                addView(ImageView(context).apply { setImageResource(R.drawable.ic_settings); setColorFilter(Palette.muted) }, FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
            }, LinearLayout.LayoutParams(dp(48), dp(48)))
        })
        addView(HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            addView(LinearLayout(context).apply {
                // labels[index] is matched by position, so EventKind.values() must have at most
                // four entries, in the same order as these strings.
                val labels = listOf(R.string.notifications_all, R.string.notifications_people, R.string.notifications_vehicles, R.string.notifications_animals)
                EventKind.values().forEachIndexed { index, tabKind -> addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(label(context.getString(labels[index]), 13f).apply {
                        // The label is registered here; its wrapper LinearLayout later gets the
                        // underline from renderRows.
                        tabs[tabKind] = this; tag = "notifications-filter-${tabKind.name}"; gravity = Gravity.CENTER
                        isFocusable = true; setPadding(dp(16), 0, dp(16), 0); minHeight = dp(48)
                        setOnClickListener { kind = tabKind; renderRows() }
                    }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                }) }
            })
        })
        updateCount()
    }

    override fun createSheetContent(): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL; tag = "notifications-rows"; setPadding(dp(20), 0, dp(20), 0); rows = this
        renderRows()
    }

    private val owner = context as? android.app.Activity

    private fun renderRows() {
        // Child 0 of each wrapper is the label and child 1 is the underline, so the old bar is
        // removed before a new 2dp bar is added, accent for the selected tab and divider for the
        // rest.
        tabs.forEach { (value, view) -> view.isSelected = value == kind; view.setTextColor(if (value == kind) Palette.accent else Palette.muted)
            (view.parent as LinearLayout).apply { if (childCount > 1) removeViewAt(1); addView(View(context).apply { setBackgroundColor(if (value == kind) Palette.accent else Palette.divider) }, LinearLayout.LayoutParams(-1, dp(2))) }
        }
        // Tabs are styled even before createSheetContent has assigned rows.
        if (!::rows.isInitialized) return
        rows.removeAllViews()
        val visible = events.filter { notificationMatchesKind(it, kind) }
        if (visible.isEmpty()) rows.addView(label(context.getString(R.string.notifications_empty), 14f, Palette.muted).apply { tag = "notifications-empty"; gravity = Gravity.CENTER; setPadding(0, dp(28), 0, dp(28)) })
        var lastGroup: String? = null
        visible.forEach { event ->
            val millis = event.startTime?.times(1_000)?.toLong(); val group = millis?.let {
                if (DateUtils.isToday(it)) context.getString(R.string.notifications_today) else DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it))
            } ?: ""
            // A heading is added only when the group changes, so a day appears again if its events
            // are not next to each other; an undated event resets lastGroup to "", so the next
            // dated event gets a new heading.
            if (group != lastGroup && group.isNotEmpty()) rows.addView(label(group, 11f, Palette.muted).apply { setPadding(0, dp(16), 0, dp(8)) })
            lastGroup = group
            // Every row is followed by a 1dp divider, including the last one.
            rows.addView(eventRow(event), LinearLayout.LayoutParams(-1, -2)); rows.addView(View(context).apply { setBackgroundColor(Palette.divider) }, LinearLayout.LayoutParams(-1, dp(1)))
        }
        // Adds whatever AdsRuntime.slot returns for "notifications" after the rows; this is
        // skipped when the context is not an Activity, and a null result adds nothing.
        owner?.let { AdsRuntime.slot(it, "notifications") }?.let(rows::addView)
    }

    private fun eventRow(event: NativeEvent): View = LinearLayout(context).apply {
        tag = "notification-row:${event.id}"; gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(86); setPadding(0, dp(12), 0, dp(12))
        // The narrative text becomes the row's spoken description for accessibility.
        isFocusable = true; contentDescription = narrative(event)
        setOnClickListener { dismiss(); onOpen(event) }
        addView(object : AppCompatImageView(context) {
            // thumbnail is requested on the first draw only, so the image loads only for rows that
            // are drawn, and only once per view.
            private var requested = false
            override fun onDraw(canvas: Canvas) { super.onDraw(canvas); if (!requested) { requested = true; thumbnail(event, this) } }
        }.apply { scaleType = ImageView.ScaleType.CENTER_CROP; background = GradientDrawable().apply { setColor(Palette.surface); cornerRadius = dp(6).toFloat() }; clipToOutline = true },
            LinearLayout.LayoutParams(dp(82), dp(52)).apply { marginEnd = dp(14) })
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                // The dot is added only if the id was unread when the row was built; read all
                // rebuilds the rows to remove it.
                if (event.id in unread) addView(View(context).apply { tag = "notification-unread"; background = GradientDrawable().apply { setColor(Palette.accent); shape = GradientDrawable.OVAL } }, LinearLayout.LayoutParams(dp(6), dp(6)).apply { marginEnd = dp(7) })
                addView(label(title(event), 14f).apply { setTypeface(typeface, Typeface.BOLD); maxLines = 2; ellipsize = TextUtils.TruncateAt.END },
                    LinearLayout.LayoutParams(0, -2, 1f))
            })
            addView(label(cameraName(event), 13f, Palette.muted).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
            // Shows relative time rounded to whole minutes, for example "5 minutes ago"; events
            // with no startTime show the raw event.time string.
            addView(label(event.startTime?.let { DateUtils.getRelativeTimeSpanString((it * 1_000).toLong(), System.currentTimeMillis(), 60_000).toString() } ?: event.time, 12f, Palette.muted))
        }, LinearLayout.LayoutParams(0, -2, 1f))
        addView(ImageView(context).apply { setImageResource(R.drawable.ic_chevron_right); setColorFilter(Palette.muted) }, LinearLayout.LayoutParams(dp(18), dp(18)).apply { marginStart = dp(8) })
    }

    override fun createSheetFooter(): View = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL; tag = "notifications-history"; minimumHeight = dp(56); setPadding(dp(20), dp(12), dp(20), dp(12)); isFocusable = true
        // Dismisses the sheet before onHistory runs.
        setOnClickListener { dismiss(); onHistory() }
        addView(label(context.getString(R.string.notifications_history), 14f), LinearLayout.LayoutParams(0, -2, 1f))
        addView(ImageView(context).apply { setImageResource(R.drawable.ic_chevron_right); setColorFilter(Palette.muted) }, LinearLayout.LayoutParams(dp(18), dp(18)))
    }
}
