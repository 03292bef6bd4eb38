/*
 * Snapshot of one collection widget: its kind, chosen sources, revision, status, timestamp and
 * items.
 */
package com.fenberix.app

internal data class CollectionWidgetState(
    val kind: CollectionWidgetKind,
    val choices: List<WidgetChoice>,
    val revision: String,
    val status: String = "empty",
    val at: Long = 0,
    val items: List<CollectionWidgetItem> = emptyList()
) {
    /**
     * Returns a fixed string, so no choices or items appear in string output.
     */
    override fun toString() = "CollectionWidgetState([private])"
}
