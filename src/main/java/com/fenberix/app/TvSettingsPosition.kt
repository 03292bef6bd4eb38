/*
 * Mutable record of a section's last focused action and page scroll offset.
 */
package com.fenberix.app

data class TvSettingsPosition(
    var actionTag: String? = null,
    var actionIndex: Int = 0,
    var scrollY: Int = 0
)
