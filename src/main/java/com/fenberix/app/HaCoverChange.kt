/*
 * Pairs a cover service name with an optional target position.
 */
package com.fenberix.app

data class HaCoverChange(
    val service: String,
    val position: Int? = null,
)
