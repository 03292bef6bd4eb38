/*
 * Reacts to each edit of the camera picker's search field. It shows the clear button only while
 * the query is non-empty and passes the query to the activity's row filter.
 */
package com.fenberix.app

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

class CameraPickerSearchWatcher(
    private val clearButton: ImageButton,
    private val pickerRows: List<Pair<View, String>>,
    private val noResultsView: TextView,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // A null text becomes an empty query, which hides the clear button.
        val query = s?.toString().orEmpty()
        clearButton.visibility = if (query.isEmpty()) View.GONE else View.VISIBLE
        MainActivity.showCameraPickerPopupFilterRows(pickerRows, noResultsView, query)
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
