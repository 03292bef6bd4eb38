package com.fenberix.app

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible

// Filters connection family rows by their search text; shows the empty label when no row is visible.
class ConnectionFamilyTextWatcher(
    private val rows: List<Pair<String, View>>,
    private val empty: TextView,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        // Trimmed so surrounding spaces never hide rows; an empty query matches every row.
        val query = s.toString().trim()
        rows.forEach { (hay, view) ->
            view.visibility = if (hay.contains(query, ignoreCase = true)) View.VISIBLE else View.GONE
        }
        // Read after the loop so it reflects the visibility just set.
        empty.isVisible = rows.none { it.second.isVisible }
    }
}
