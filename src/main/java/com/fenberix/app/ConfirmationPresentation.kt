/*
 * Describes a confirmation prompt's appearance: button texts and test tags, icon, optional preview
 * and information text, and flags marking it destructive or cancel-preferred.
 */
package com.fenberix.app

data class ConfirmationPresentation(
    val confirmText: String? = null,
    val cancelText: String? = null,
    val confirmTag: String = "confirmation-accept",
    val cancelTag: String = "confirmation-cancel",
    val icon: Int = R.drawable.ic_ha_shield,
    val previewTitle: String? = null,
    val previewText: String? = null,
    val information: String? = null,
    val destructive: Boolean = false,
    val preferCancel: Boolean = false,
)
