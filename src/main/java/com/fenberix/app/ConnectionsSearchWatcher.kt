/*
 * Filters the saved connection list as the user types. A group is shown only when its entry's
 * search text contains the trimmed query, ignoring case, and the empty label appears when no group
 * is visible.
 */
package com.fenberix.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible

internal class ConnectionsSearchWatcher(private val groups: List<LinearLayout>, private val empty: TextView, private val saved: List<*>) : TextWatcher {
    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(text: Editable?) {
        val query = text.toString().trim()
        // groups and saved are matched by index, so saved needs an entry for each group and each
        // entry must be a ConnectionEntryView; an empty query matches all.
        groups.forEachIndexed { index, group ->
            group.isVisible = (saved[index] as ConnectionEntryView).searchText.contains(query, ignoreCase = true)
        }
        empty.isVisible = groups.none(LinearLayout::isVisible)
    }
}
