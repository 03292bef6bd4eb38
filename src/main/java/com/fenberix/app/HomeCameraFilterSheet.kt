/*
 * Shows a sheet for choosing which servers and camera categories to filter by. It edits two
 * working sets and hands copies to the apply callback only when the apply button is pressed. An
 * empty set stands for the "all" option. render rebuilds the rows container from those sets each
 * time the view changes. On phones a two-tab toolbar switches between the lists, while in
 * side-panel mode a top level of two summary entries leads into one list at a time, with the back
 * key and a back row returning to the top; focus is then restored by view tags.
 */
package com.fenberix.app

import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback

class HomeCameraFilterSheet(
    context: Context,
    private val servers: List<AppearanceSheetOption>,
    private val categories: List<AppearanceSheetOption>,
    initialServer: Set<String>,
    initialCategory: Set<String>,
    private val apply: (Set<String>, Set<String>) -> Unit,
    private val categoryFirst: Boolean = false,
) : SelectionBottomSheet(context, context.getString(R.string.home_camera_filters)) {
    /**
     * Working copies edited by the checkboxes; the caller's initial sets are not changed, and an
     * empty set means everything is selected.
     */
    private val server = initialServer.toMutableSet()
    private val category = initialCategory.toMutableSet()
    /**
     * categoryFirst starts on the category list: the second tab on phones, or directly inside the
     * category list in side-panel mode.
     */
    private var categoryTab = categoryFirst
    /**
     * Which list the side panel has open, "category" or "server", or null for the top level
     * showing both entries.
     */
    private var tvDetail = if (categoryFirst) "category" else null
    private val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), 0, dp(20), 0) }
    /**
     * Label and underline per tab, index 0 for server and 1 for category; it stays empty in
     * side-panel mode because no toolbar is built there, so render's tab loop does nothing.
     */
    private val tabs = mutableListOf<Pair<TextView, View>>()

    init {
        // The callback is enabled only if sidePanel is true at construction: inside a list, back
        // returns to the top level and refocuses that list's entry; at the top level it dismisses.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(sidePanel) {
            override fun handleOnBackPressed() {
                val detail = tvDetail
                if (detail == null) dismiss() else {
                    tvDetail = null
                    render()
                    rows.findViewWithTag<android.view.View>("home-filter-entry-$detail")?.requestFocus()
                }
            }
        })
    }

    override val sidePanel get() = TelevisionMode.enabled(context)
    /**
     * The side panel may take the full height; the phone sheet is capped at 70 percent.
     */
    override val maxHeightFraction get() = if (sidePanel) 1f else 0.7f

    override fun createSheetToolbar(): View? {
        if (sidePanel) return null
        return LinearLayout(context).apply {
            listOf(context.getString(R.string.server), context.getString(R.string.camera_categories)).forEachIndexed { index, title ->
                val label = ConnectionFormUi(context).text(title, 15, Palette.text).apply { gravity = Gravity.CENTER; minimumHeight = dp(48) }
                val line = View(context)
                tabs += label to line
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL; isFocusable = true; contentDescription = title; tag = if (index == 0) "home-filter-tab-server" else "home-filter-tab-category"
                    // Clicking a tab only switches which list render shows; the selections in both
                    // sets are kept.
                    setOnClickListener { categoryTab = index == 1; render() }
                    addView(label, LinearLayout.LayoutParams(-1, -2))
                    addView(line, LinearLayout.LayoutParams(-1, dp(2)))
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }
        }
    }

    override fun createSheetContent(): View { render(); return rows }

    private fun render() {
        tabs.forEachIndexed { index, pair ->
            val selected = (index == 1) == categoryTab
            pair.first.setTextColor(if (selected) Palette.accent else Palette.muted)
            pair.second.setBackgroundColor(if (selected) Palette.accent else Palette.divider)
        }
        // Rows are rebuilt from scratch; nothing is lost because all selection state lives in
        // server and category.
        rows.removeAllViews()
        if (sidePanel) {
            val detail = tvDetail
            if (detail == null) {
                rows.addView(renderEntry(this, R.string.camera_categories, renderSummary(categories, category), "category") {
                    // Focusing the "all" row depends on the list containing an option whose value
                    // is "all".
                    tvDetail = "category"; render(); rows.findViewWithTag<View>("home-filter-category-all")?.requestFocus()
                })
                rows.addView(renderEntry(this, R.string.server, renderSummary(servers, server), "server") {
                    tvDetail = "server"; render(); rows.findViewWithTag<View>("home-filter-server-all")?.requestFocus()
                })
            } else {
                // The back row reuses the open list's title with an empty summary, so renderEntry
                // shows only the title and a left-pointing chevron.
                rows.addView(renderEntry(this, if (detail == "category") R.string.camera_categories else R.string.server, "", "back") {
                    tvDetail = null; render(); rows.findViewWithTag<android.view.View>("home-filter-entry-$detail")?.requestFocus()
                })
                renderOptions(if (detail == "category") categories else servers, if (detail == "category") category else server, detail)
            }
        } else {
            renderOptions(if (categoryTab) categories else servers, if (categoryTab) category else server, if (categoryTab) "category" else "server")
        }
        TvRemoteSupport.install(rows)
    }

    private fun renderOptions(options: List<AppearanceSheetOption>, selected: MutableSet<String>, kind: String) {
        // Suppresses listener feedback while the rows are synced to the selection.
        var updating = false
        // checks and checkMarks are index-aligned with options; the listener reads them only after
        // every row exists.
        val checks = mutableListOf<CheckBox>()
        val checkMarks = mutableListOf<ImageView>()
        options.forEach { option ->
            val mark = ImageView(context).apply {
                setImageResource(R.drawable.ic_selection_check); setColorFilter(Palette.accent)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                // The mark mirrors the checkbox state; it is attached only in side-panel rows,
                // where the checkbox's own button is removed.
                visibility = if (if (option.value == "all") selected.isEmpty() else selected.contains(option.value)) View.VISIBLE else View.INVISIBLE
            }
            checkMarks += mark
            val check = CheckBox(context).apply {
                id = View.generateViewId()
                tag = "home-filter-$kind-${option.value}"
                text = option.title
                textSize = 15f * textScale
                setTextColor(Palette.text)
                buttonTintList = ColorStateList.valueOf(Palette.accent)
                minHeight = if (sidePanel) dp(44) else dp(52)
                // The 40dp end padding leaves room for the 20dp mark and its 8dp margin, which are
                // overlaid on the same row.
                if (sidePanel) { buttonDrawable = null; setPadding(dp(8), 0, dp(40), 0) }
                // The "all" option is checked exactly when the selection is empty.
                isChecked = if (option.value == "all") selected.isEmpty() else selected.contains(option.value)
                setOnCheckedChangeListener { _, checked ->
                    if (updating) return@setOnCheckedChangeListener
                    // Choosing "all", checked or not, clears the selection. For example, with {a},
                    // checking b gives {a, b}; clicking a checked "all" clears to {} and the
                    // resync below checks it again; unchecking the last item also leaves {} and
                    // checks "all".
                    if (option.value == "all") selected.clear() else if (checked) selected += option.value else selected -= option.value
                    // Without this flag, unchecking "all" during the resync would fire its
                    // listener and clear the value just added.
                    updating = true
                    options.forEachIndexed { item, currentOption ->
                        checks[item].isChecked = if (currentOption.value == "all") selected.isEmpty() else selected.contains(currentOption.value)
                        checkMarks[item].visibility = if (checks[item].isChecked) View.VISIBLE else View.INVISIBLE
                    }
                    updating = false
                }
            }
            checks += check
            val row = if (sidePanel) FrameLayout(context).apply {
                tag = "home-filter-row-$kind-${option.value}"
                addView(check, FrameLayout.LayoutParams(-1, -2))
                addView(mark, FrameLayout.LayoutParams(dp(20), dp(20), Gravity.END or Gravity.CENTER_VERTICAL).apply { marginEnd = dp(8) })
            } else check
            rows.addView(row, LinearLayout.LayoutParams(-1, -2))
        }
    }

    override fun createSheetFooter(): View = LinearLayout(context).apply {
        setPadding(dp(20), dp(8), dp(20), dp(16))
        gravity = Gravity.CENTER_VERTICAL
        if (sidePanel) orientation = LinearLayout.VERTICAL
        val ui = ConnectionFormUi(context)
        // Reset clears both lists, not just the visible one, and does not call apply, so the sheet
        // stays open.
        addView(ui.action(context.getString(R.string.filter_reset), false) { server.clear(); category.clear(); render() }.apply { tag = "home-filter-reset" }, if (sidePanel) LinearLayout.LayoutParams(-1, dp(40)) else LinearLayout.LayoutParams(0, -2, 1f))
        // The qualified name is needed because inside apply { } the bare name refers to the scope
        // function; toSet hands the callback new sets rather than the ones the sheet keeps
        // editing.
        addView(ui.action(context.getString(R.string.device_apply)) { this@HomeCameraFilterSheet.apply.invoke(server.toSet(), category.toSet()); dismiss() }.apply { tag = "home-filter-apply" }, if (sidePanel) LinearLayout.LayoutParams(-1, dp(44)) else LinearLayout.LayoutParams(0, -2, 1f))
    }

    companion object {
        /**
         * Builds a focusable row tagged "home-filter-entry-$tag", the tag used to restore focus
         * when leaving a list; the summary line is omitted when empty.
         */
        private fun renderEntry(sheet: HomeCameraFilterSheet, title: Int, summary: CharSequence, tag: String, open: () -> Unit) = LinearLayout(sheet.context).apply {
            this.tag = "home-filter-entry-$tag"; orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(sheet.dp(12), sheet.dp(12), sheet.dp(12), sheet.dp(12)); minimumHeight = sheet.dp(64); isFocusable = true
            setOnClickListener { open() }
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(context).apply { text = context.getString(title); textSize = 17f * sheet.textScale; setTextColor(Palette.text) })
                if (summary.isNotEmpty()) addView(TextView(context).apply { text = summary; textSize = 12f * sheet.textScale; setTextColor(Palette.muted); maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            // Here tag is the function parameter, which shadows the ImageView's own tag property,
            // so only the "back" row's chevron is turned.
            addView(android.widget.ImageView(context).apply { setImageResource(R.drawable.ic_chevron_right); setColorFilter(Palette.text); if (tag == "back") rotation = 180f }, LinearLayout.LayoutParams(sheet.dp(20), sheet.dp(20)))
        }

        /**
         * An empty selection shows the "all" option's title, and first throws if no such option
         * exists. Otherwise the selected titles are joined in option order: options all, a, b
         * titled All, A, B with selection {b, a} give "A, B", and unknown values are skipped.
         */
        private fun renderSummary(options: List<AppearanceSheetOption>, selected: Set<String>): String = if (selected.isEmpty()) options.first { it.value == "all" }.title else options.filter { it.value in selected }.joinToString(", ") { it.title }
    }
}
