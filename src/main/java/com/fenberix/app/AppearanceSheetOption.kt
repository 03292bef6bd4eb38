/*
 * Immutable holder pairing a string value and title with an optional color and a text scale that
 * defaults to 1.
 */
package com.fenberix.app

data class AppearanceSheetOption(
    val value: String,
    val title: String,
    val color: Int? = null,
    val textScale: Float = 1f
)
