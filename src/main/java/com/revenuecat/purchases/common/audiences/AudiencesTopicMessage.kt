/*
 * A function object that returns a fixed phrase naming the audiences topic.
 */
package com.revenuecat.purchases.common.audiences

internal object AudiencesTopicMessage : () -> String {
    override fun invoke(): String {
        return "the audiences topic"
    }
}
