/*
 * Builds a TV settings screen with a header, a left rail of section rows plus a back button, and a
 * detail pane that shows a breadcrumb above the supplied page content. The row whose key equals
 * selected is highlighted. Clicking it or pressing D-pad right on it moves focus into the page
 * through enterDetail, while the other rows call their own open callback. Focus and scroll
 * listeners write into a TvSettingsPosition stored in memory under the selected key, so a later
 * view built with the same map lands on the same action and offset. D-pad left inside the page
 * returns focus to the highlighted row when nothing further left can take focus.
 */
package com.fenberix.app

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class TvSettingsView(
    context: Context,
    brand: View,
    title: String,
    content: View,
    sections: List<TvSettingsSection>,
    selected: String,
    backTitle: String,
    memory: MutableMap<String, TvSettingsPosition> = mutableMapOf(),
    back: () -> Unit
) : LinearLayout(context) {
    /**
     * Starts as a no-op and is replaced near the end of init with the focus-restoring lambda.
     */
    private var enterDetail: () -> Unit = {}
    /**
     * Kept so returnToSections and dispatchKeyEvent can test whether focus is inside the page.
     */
    private var detailPane: View? = null
    /**
     * Stays null when no section key matches selected, which disables the left links and the
     * return to the rail.
     */
    private var selectedRow: View? = null

    init {
        // The D-pad right handler looks up the layout by this tag after a section is opened.
        tag = "tv-settings-layout"
        orientation = VERTICAL
        // dp scales by screen density; at density 2.0, dp(24) gives 48 px.
        setPadding(dp(24), dp(12), dp(24), dp(12))

        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(brand, LayoutParams(dp(150), dp(36)))
            addView(
                    text(title, 20f).apply {
                        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                        setPadding(dp(24), 0, 0, 0)
                    },
                    LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            )
        }
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)))

        val body = LinearLayout(context).apply { orientation = HORIZONTAL }
        // Zero height with weight 1 gives the body all the height left below the 48 dp header.
        addView(body, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        val sidebarContent = LinearLayout(context).apply { orientation = VERTICAL }
        val railScroll =
                ScrollView(context).apply {
                    isFillViewport = false
                    isVerticalScrollBarEnabled = false
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the rows stack at natural
                    // height and the rail scrolls once they overflow.
                    addView(sidebarContent, FrameLayout.LayoutParams(-1, -2))
                }
        val sidebar =
                LinearLayout(context).apply {
                    tag = "tv-settings-sidebar"
                    orientation = VERTICAL
                    setPadding(0, dp(8), dp(20), 0)
                    addView(railScroll, LayoutParams(-1, 0, 1f))
                }
        body.addView(sidebar, LayoutParams(dp(246), LayoutParams.MATCH_PARENT))

        // An existing tag on the content is kept and only a missing one is filled.
        if (content.tag == null) {
            content.tag = "tv-settings-page"
        }
        if (content is ScrollView) {
            // Makes the scroll child full width with natural height; this ScrollView is also the
            // one whose offset is saved and restored below.
            content.getChildAt(0)?.layoutParams =
                    FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            content.isVerticalScrollBarEnabled = false
        }
        val detailPane =
                LinearLayout(context).apply {
                    tag = "tv-settings-detail"
                    orientation = VERTICAL
                    setPadding(dp(20), dp(6), 0, 0)
                }
        // Falls back to the page title when no section matches; for example, title "Settings" with
        // a selected section titled "Display" gives "Settings / Display".
        val selectedTitle =
                sections.firstOrNull { it.key == selected }?.title
                        ?: title
        detailPane.addView(
                text("$title / $selectedTitle", 12f).apply {
                    tag = "tv-settings-breadcrumb"
                    setTextColor(Palette.muted)
                    setPadding(dp(12), 0, 0, 0)
                },
                LayoutParams(LayoutParams.MATCH_PARENT, dp(28))
        )
        detailPane.addView(content, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        // The local val shadows the field, so the field is assigned explicitly.
        this.detailPane = detailPane

        val divider =
                View(context).apply {
                    setBackgroundColor(Palette.divider)
                }
        body.addView(divider, LayoutParams(dp(1), LayoutParams.MATCH_PARENT))
        body.addView(detailPane, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))

        sections.forEach { section ->
            val isSelected = section.key == selected
            val row =
                    LinearLayout(context).apply {
                        tag = "tv-settings-${section.key}"
                        // A generated id is needed because linkActions points nextFocusLeftId at
                        // the selected row by id.
                        id = View.generateViewId()
                        gravity = Gravity.CENTER_VERTICAL
                        isFocusable = true
                        isClickable = true
                        this.isSelected = isSelected
                        contentDescription = section.title
                        minimumHeight = dp(36)
                        setPadding(0, dp(6), 0, dp(6))
                        background = background(isSelected)
                    }
            row.addView(
                    View(context).apply {
                        setBackgroundColor(
                                if (isSelected) Palette.accent
                                else Color.TRANSPARENT
                        )
                    },
                    LayoutParams(dp(3), dp(26))
            )
            row.addView(
                    ImageView(context).apply {
                        setImageResource(section.icon)
                        setColorFilter(if (isSelected) Palette.accent else Palette.text)
                        // Hidden from accessibility because the row's contentDescription already
                        // carries the title.
                        importantForAccessibility =
                                IMPORTANT_FOR_ACCESSIBILITY_NO
                    },
                    LayoutParams(dp(20), dp(20)).apply {
                        marginStart = dp(12)
                        marginEnd = dp(12)
                    }
            )
            row.addView(
                    text(section.title, 15f).apply {
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                        if (isSelected) {
                            typeface =
                                    Typeface.create("sans-serif-medium", Typeface.NORMAL)
                        }
                    },
                    LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            )
            row.setOnClickListener {
                // Clicking an unselected row only calls open and, unlike D-pad right, does not
                // move focus into the new page.
                if (isSelected) enterDetail() else section.open()
            }
            // D-pad right moves into the detail pane, opening the section first if needed
            row.setOnKeyListener { _, key, event ->
                if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Only the down event acts, but both down and up are consumed so default focus
                    // search never moves right from a row.
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        if (isSelected) {
                            enterDetail()
                        } else {
                            section.open()
                            // Opening replaces the layout, so focus the new one once it is attached
                            (context as? Activity)
                                    ?.window
                                    ?.decorView
                                    ?.findViewWithTag<TvSettingsView>("tv-settings-layout")
                                    ?.let { view ->
                                        view.post { view.enterDetail() }
                                    }
                        }
                    }
                    true
                } else false
            }
            sidebarContent.addView(
                    row,
                    LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                        bottomMargin = dp(2)
                    }
            )
            // With duplicate keys every matching row is highlighted, but the last one becomes
            // selectedRow.
            if (isSelected) selectedRow = row
        }
        val backButton =
                LinearLayout(context).apply {
                    tag = "tv-settings-back"
                    gravity = Gravity.CENTER_VERTICAL
                    isClickable = true
                    isFocusable = true
                    setPadding(dp(12), 0, 0, 0)
                    addView(
                            ImageView(context).apply {
                                setImageResource(R.drawable.ic_arrow_back)
                                setColorFilter(Palette.muted)
                            },
                            LayoutParams(dp(20), dp(20))
                    )
                    addView(
                            text(backTitle, 14f).apply {
                                setTextColor(Palette.muted)
                                setPadding(dp(12), 0, 0, 0)
                            }
                    )
                    setOnClickListener { back() }
                }
        // Placed outside railScroll, which has weight 1, so the back button stays pinned below the
        // scrolling rows.
        sidebar.addView(backButton, LayoutParams(-1, dp(42)))

        // This must run after the row loop because it reads selectedRow's id.
        linkActions(content)

        val actions = mutableListOf<View>()
        // Collection stops at the first focusable, clickable view on each branch and skips
        // subtrees that are not VISIBLE. A view's position in this list is what actionIndex
        // stores.
        collectActions(actions, content)
        val position =
                memory.getOrPut(selected, ::TvSettingsPosition)
        val pageScroll = content as? ScrollView
        // Remember the last focused action and scroll offset for this section
        actions.forEachIndexed { index, action ->
            val previous = action.onFocusChangeListener
            action.setOnFocusChangeListener { view, hasFocus ->
                previous?.onFocusChange(view, hasFocus)
                if (hasFocus) {
                    position.actionTag = view.tag as? String
                    position.actionIndex = index
                    // Deferred until after the focus change, so the action is first brought on
                    // screen and then the page offset is sampled.
                    view.post {
                        view.requestRectangleOnScreen(
                                Rect(0, 0, view.width, view.height),
                                false
                        )
                        position.scrollY = pageScroll?.scrollY ?: 0
                    }
                }
            }
        }
        // Keeps scrollY current for any later scrolling, including scrolling started by the
        // rectangle request.
        pageScroll?.setOnScrollChangeListener { _, _, y, _, _ -> position.scrollY = y }
        enterDetail = {
            (actions.firstOrNull {
                // The saved tag is tried first, and a null saved tag never matches untagged views.
                // If the saved index is past the end of the list, getOrNull yields null and
                // firstAction is used; that fallback also skips disabled views.
                position.actionTag != null && it.tag == position.actionTag
            } ?: actions.getOrNull(position.actionIndex) ?: firstAction(content))
                    ?.requestFocus()
        }

        // Chain accent swatches horizontally, the last one keeps focus on itself
        val accents = mutableListOf<View>()
        // Every view tagged with the accent prefix is collected, whatever its visibility.
        collectAccents(accents, content)
        // Fresh ids overwrite any ids the swatches already had.
        accents.forEach { it.id = View.generateViewId() }
        accents.forEachIndexed { index, action ->
            if (index > 0) action.nextFocusLeftId = accents[index - 1].id
            // For swatches A, B and C: A goes right to B, B goes left to A and right to C, and C
            // goes right to itself. A keeps the left link that linkActions set.
            action.nextFocusRightId = accents.getOrNull(index + 1)?.id ?: action.id
        }
        // Posted so the scroll and focus are applied after layout; initial focus goes to the rail
        // row, not the page.
        post {
            pageScroll?.scrollTo(0, position.scrollY)
            selectedRow?.requestFocus()
        }
    }


    /**
     * Returns true only when focus was inside the detail pane and the selected row accepted focus.
     */
    fun returnToSections(): Boolean {
        val detail = detailPane ?: return false
        if (!detail.hasFocus()) return false
        return selectedRow?.requestFocus() == true
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT && detailPane?.hasFocus() == true) {
            // Focus search respects the nextFocusLeftId values from linkActions, so for most
            // actions the left target is the selected row.
            val leftTarget = findFocus()?.focusSearch(FOCUS_LEFT)
            // When the left target is missing or is the selected row, both halves of the key are
            // consumed and only the down event moves focus. Other left targets, such as a previous
            // accent swatch, go through normal dispatch.
            if (leftTarget == null || leftTarget === selectedRow) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    returnToSections()
                }
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }
    /**
     * The result is truncated; at density 1.5, dp(3) is 4.5 and becomes 4.
     */
    private fun dp(value: Int): Int =
            (value *
                            resources.displayMetrics.density)
                    .toInt()
    private fun text(value: String, size: Float) =
            TextView(context).apply {
                text = value
                textSize = size
                setTextColor(Palette.text)
            }
    private fun background(selected: Boolean) =
            GradientDrawable().apply {
                cornerRadius = dp(6).toFloat()
                setColor(if (selected) Palette.card else Color.TRANSPARENT)
            }
    /**
     * Depth-first search for the first visible, enabled, focusable and clickable view; it returns
     * null if none is found.
     */
    private fun firstAction(view: View): View? {
        if (view.visibility != VISIBLE || !view.isEnabled) return null
        if (view.isFocusable && view.isClickable) return view
        val group = view as? ViewGroup ?: return null
        for (index in 0 until group.childCount) {
            firstAction(group.getChildAt(index))?.let { return it }
        }
        return null
    }

    // Points D-pad left from every action in the page back to the selected section row
    private fun linkActions(view: View) {
        // Unlike collectActions, this ignores visibility and keeps descending into actions.
        if (view.isFocusable && view.isClickable) {
            selectedRow?.let { view.nextFocusLeftId = it.id }
        }
        val group = view as? ViewGroup ?: return
        for (index in 0 until group.childCount) {
            linkActions(group.getChildAt(index))
        }
    }

    private fun collectActions(actions: MutableList<View>, view: View) {
        if (view.visibility != VISIBLE) return
        if (view.isFocusable && view.isClickable) {
            actions.add(view)
            return
        }
        val group = view as? ViewGroup ?: return
        for (index in 0 until group.childCount) {
            collectActions(actions, group.getChildAt(index))
        }
    }

    private fun collectAccents(actions: MutableList<View>, view: View) {
        // The search continues into matched views, so nested tagged views are collected too.
        if ((view.tag as? String)?.startsWith("appearance-accent-") == true) {
            actions.add(view)
        }
        val group = view as? ViewGroup ?: return
        for (index in 0 until group.childCount) {
            collectAccents(actions, group.getChildAt(index))
        }
    }
}
