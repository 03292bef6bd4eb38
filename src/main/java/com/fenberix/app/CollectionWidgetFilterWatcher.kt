/*
 * Filters a list of checkboxes as the user types, hiding each box whose label does not contain the
 * query.
 */
package com.fenberix.app

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.AppCompatCheckBox
import java.util.Locale

class CollectionWidgetFilterWatcher(
    private val boxes: List<Pair<String, AppCompatCheckBox>>,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Trimming and lowercasing both sides with a fixed locale makes matching case-insensitive.
        // A blank query matches every label, so all boxes reappear.
        val query = s.toString().trim().lowercase(Locale.ROOT)
        for ((_, checkbox) in boxes) {
            checkbox.visibility = if (checkbox.text.toString().lowercase(Locale.ROOT).contains(query)) View.VISIBLE else View.GONE
        }
    }
    override fun afterTextChanged(s: Editable?) = Unit
}
