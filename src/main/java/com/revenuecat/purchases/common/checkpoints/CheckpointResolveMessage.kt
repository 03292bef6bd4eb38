/*
 * A function object that returns a phrase quoting the given checkpoint identifier.
 */
package com.revenuecat.purchases.common.checkpoints

internal class CheckpointResolveMessage(private val identifier: String) : () -> String {
    override fun invoke(): String {
        return "checkpoint '$identifier'"
    }
}
