package com.fenberix.app

/**
 * The newest events read for an events widget, and the keys whose events could not be read in
 * full: for those the widget keeps its earlier items while they stay visible, and reports the
 * refresh as partial.
 */
internal data class CollectionWidgetEventResult(
    val items: List<CollectionWidgetItem>,
    val failedKeys: Set<String>
)
