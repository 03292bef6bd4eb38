/*
 * Holds a source key with the string sets before and after a selection.
 */
package com.fenberix.app

data class GatewaySetupSelection(
    val sourceKey: String,
    val before: Set<String>,
    val after: Set<String>,
)
