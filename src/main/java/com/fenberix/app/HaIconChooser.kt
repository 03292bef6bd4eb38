/*
 * Builds an icon picker: a search field, a row of category buttons and a scrollable grid with
 * three icon buttons per row. Every render call rebuilds the grid from haDashboardIconKeys,
 * filtered by the chosen category and the normalized search text. Category and icon clicks take
 * effect only while allowed() returns true. An icon click restyles the buttons already on screen
 * instead of rebuilding the grid, then passes the key to changed.
 */
package com.fenberix.app

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space

import androidx.appcompat.content.res.AppCompatResources

import java.text.Normalizer

/**
 * prefix becomes part of each icon button's tag. When noIcon is set, the "auto" key shows a
 * no-icon label and a close drawable.
 */
class HaIconChooser(
    context: Context,
    initial: String,
    private val allowed: () -> Boolean,
    private val prefix: String = "ha-icon-choice",
    private val noIcon: Boolean = false,
    private val changed: (String) -> Unit,
) : LinearLayout(context) {
    private val ui = ConnectionFormUi(context, true)
    private var selected = initial
    private var category = "all"
    /**
     * Holds only the icon buttons from the latest render, keyed by icon, so a click can restyle
     * them without a rebuild.
     */
    private val buttons = mutableMapOf<String, Button>()
    private val categories = LinearLayout(context)
    private val grid = LinearLayout(context).apply { orientation = VERTICAL }
    private val search = EditText(context).apply {
        hint = context.getString(R.string.ha_icon_search)
        setTextColor(Palette.text)
        setHintTextColor(Palette.muted)
        textSize = 14f * ui.textScale
        isSingleLine = true
        tag = "ha-icon-search"
        contentDescription = hint
        inputType = InputType.TYPE_CLASS_TEXT
    }

    init {
        orientation = VERTICAL
        addView(search, LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(52)))
        listOf(
            "all" to R.string.ha_icon_all,
            "security" to R.string.ha_icon_security,
            "rooms" to R.string.ha_icon_rooms,
            "equipment" to R.string.ha_icon_equipment,
        ).forEach { (key, label) ->
            categories.addView(Button(context).apply {
                text = context.getString(label)
                textSize = 11f * ui.textScale
                isAllCaps = false
                setBackgroundColor(Color.TRANSPARENT)
                setTextColor(Palette.text)
                tag = "ha-icon-category:$key"
                setOnClickListener {
                    if (allowed()) {
                        category = key
                        render()
                    }
                }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        addView(categories)
        addView(ScrollView(context).apply {
            addView(grid)
            isVerticalScrollBarEnabled = true
        }, LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(260)))
        // Every edit rebuilds the whole grid; unlike clicks, typing is not gated by allowed().
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = render()
            override fun afterTextChanged(s: Editable?) = Unit
        })
        // The first render fills the grid and highlights "all" before any input arrives.
        render()
    }

    private fun label(key: String): String = context.getString(
        if (key == "auto" && noIcon) R.string.ha_section_no_icon else haDashboardIconLabel(key),
    )

    private fun render() {
        grid.removeAllViews()
        // Clearing the map keeps clicks from restyling buttons that were removed from the grid.
        buttons.clear()
        for (index in 0 until categories.childCount) {
            val button = categories.getChildAt(index) as Button
            // The match works by tag text, so this format must stay the same as the tag set on
            // each category button.
            button.isSelected = button.tag == "ha-icon-category:$category"
            button.setTextColor(if (button.isSelected) Palette.accent else Palette.text)
        }
        // For example, "  Garáge " trims and normalizes to "garage".
        val query = search.text.toString().trim().normalized()
        // An icon matches if its normalized label, its raw key or its category's label contains
        // the query. Any category other than security or rooms is searched as equipment.
        val icons = haDashboardIconKeys.filter { icon ->
            (category == "all" || haIconCategory(icon) == category) &&
                (query.isEmpty() || label(icon).normalized().contains(query) || icon.contains(query) || context.getString(
                    when (haIconCategory(icon)) {
                        "security" -> R.string.ha_icon_security
                        "rooms" -> R.string.ha_icon_rooms
                        else -> R.string.ha_icon_equipment
                    },
                ).normalized().contains(query))
        }
        // When nothing matches, only this message is shown, because chunked then yields no rows.
        if (icons.isEmpty()) grid.addView(ui.text(context.getString(R.string.ha_counter_empty), 14, Palette.muted))
        // Seven icons split into rows of 3, 3 and 1, and the last row gets two Space fillers.
        icons.chunked(3).forEach { rowIcons ->
            val row = LinearLayout(context)
            rowIcons.forEach { icon ->
                val button = Button(row.context).apply {
                    text = label(icon)
                    textSize = 12f * ui.textScale
                    isAllCaps = false
                    setBackgroundColor(Color.TRANSPARENT)
                    setTextColor(if (icon == selected) Palette.accent else Palette.text)
                    isSelected = icon == selected
                    val drawable = AppCompatResources.getDrawable(
                        context,
                        if (icon == "auto" && noIcon) android.R.drawable.ic_menu_close_clear_cancel else haDashboardIcon(icon, ""),
                    )!!.mutate()
                    drawable.setTint(if (isSelected) Palette.accent else Palette.text)
                    // setCompoundDrawables draws with the bounds already set, so leaving them out
                    // would leave the icon with empty bounds.
                    drawable.setBounds(0, 0, ui.dp(25), ui.dp(25))
                    setCompoundDrawables(null, drawable, null, null)
                    gravity = Gravity.CENTER
                    contentDescription = getText()
                    tag = "$prefix:$icon"
                    setOnClickListener {
                        if (allowed()) {
                            selected = icon
                            buttons.forEach { (key, button) ->
                                button.isSelected = key == icon
                                button.setTextColor(if (button.isSelected) Palette.accent else Palette.text)
                            }
                            changed(icon)
                        }
                    }
                }
                buttons[icon] = button
                row.addView(
                    button,
                    LayoutParams(0, ui.dp((80 * row.resources.configuration.fontScale).toInt()), 1f),
                )
            }
            // The fillers give each button one third of the width, even in a short last row.
            repeat(3 - rowIcons.size) {
                row.addView(Space(row.context), LayoutParams(0, 1, 1f))
            }
            grid.addView(row)
        }
    }

    // Strips combining marks so the search ignores accents and case.
    private fun String.normalized(): String =
        Normalizer.normalize(this, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase()
}
