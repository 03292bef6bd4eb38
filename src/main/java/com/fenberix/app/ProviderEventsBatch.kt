/*
 * One fetched page of events, with a failure flag and a nullable nextBefore value.
 */
package com.fenberix.app

data class ProviderEventsBatch(
    val events: List<NativeEvent>,
    val failed: Boolean,
    val nextBefore: Double?
)
