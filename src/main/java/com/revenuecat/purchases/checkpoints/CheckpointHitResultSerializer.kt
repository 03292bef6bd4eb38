/*
 * Outcomes of a checkpoint hit. kotlinx.serialization writes each constant as its snake_case
 * SerialName string, not as the Kotlin constant name.
 */
package com.revenuecat.purchases.checkpoints

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CheckpointHitResult {
    @SerialName(value = "present_ui")
    PRESENT_UI,
    @SerialName(value = "return_data")
    RETURN_DATA,
    @SerialName(value = "no_match")
    NO_MATCH,
    @SerialName(value = "configuration_unavailable")
    CONFIGURATION_UNAVAILABLE,
    @SerialName(value = "unknown_checkpoint")
    UNKNOWN_CHECKPOINT
}
