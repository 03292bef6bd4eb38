/*
 * Lists the TV grid choices, each with its stored preference string, column and row counts and
 * title resource; fromPreference maps a stored value back to its entry, and a null or unknown
 * value gives Four (2x2).
 */
package com.fenberix.app

enum class TvGridLayout(
    val preference: String,
    val columns: Int,
    val rows: Int,
    val titleRes: Int,
) {
    Single("1x1", 1, 1, R.string.tv_grid_1x1),
    Pair("2x1", 2, 1, R.string.tv_grid_2x1),
    Four("2x2", 2, 2, R.string.tv_grid_2x2),
    Nine("3x3", 3, 3, R.string.tv_grid_3x3),
    Sixteen("4x4", 4, 4, R.string.tv_grid_4x4),
    TwentyFive("5x5", 5, 5, R.string.tv_grid_5x5),
    ThirtySix("6x6", 6, 6, R.string.tv_grid_6x6),
    FortyNine("7x7", 7, 7, R.string.tv_grid_7x7),
    SixtyFour("8x8", 8, 8, R.string.tv_grid_8x8);

    companion object {
        fun fromPreference(value: String?): TvGridLayout =
            entries.firstOrNull { it.preference == value } ?: Four
    }
}
