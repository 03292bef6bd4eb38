/*
 * Checkpoint kind, serialized as "standard" or "custom" instead of the enum names.
 */
package com.revenuecat.purchases.checkpoints

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CheckpointType {
    @SerialName(value = "standard")
    STANDARD,
    @SerialName(value = "custom")
    CUSTOM
}
