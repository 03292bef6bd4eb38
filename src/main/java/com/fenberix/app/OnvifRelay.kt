/*
 * Holds one relay output as its token and mode strings.
 */
package com.fenberix.app

internal data class OnvifRelay(
    val token: String,
    val mode: String
)
