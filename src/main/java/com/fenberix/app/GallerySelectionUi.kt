package com.fenberix.app

/**
 * The events gallery's selection mode as EventReviewGallery draws it: whether it is on, whether a
 * selection action is running, the keys of the selected events, and the callbacks of its header
 * (start, exit, select all) and cards (toggle). key gives an event's selection key, or null for an
 * event that cannot be selected.
 */
data class GallerySelectionUi(
    val active: Boolean,
    val busy: Boolean,
    val selected: Set<String>,
    val toggle: ((NativeEvent) -> Unit)?,
    val start: () -> Unit,
    val exit: () -> Unit,
    val selectAll: () -> Unit,
    val key: ((NativeEvent) -> String?)?,
)
