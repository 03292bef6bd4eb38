/*
 * Lists the home camera layouts with their stored preference string, column count, title and icon;
 * fromPreference maps a stored string back, falling back to Column for null or unknown values.
 */
package com.fenberix.app

enum class HomeCameraLayout(val preference: String, val columns: Int, val titleRes: Int, val iconRes: Int) {
    Column("column", 1, R.string.camera_layout_column, R.drawable.ic_layout_rows),
    TwoColumns("two_columns", 2, R.string.camera_layout_two_columns, R.drawable.ic_layout_columns),
    Compact("compact", 3, R.string.camera_layout_compact, R.drawable.ic_layout_compact),
    Immersive("immersive", 2, R.string.camera_layout_immersive, R.drawable.ic_layout_selector),
    ;

    companion object {
        fun fromPreference(value: String?): HomeCameraLayout =
            entries.firstOrNull { it.preference == value } ?: Column
    }
}
