/*
 * Decides whether a detection notifies: accepts filters by category, camera and active window,
 * silent checks quiet hours, and cooldownAllows spaces posts.
 */
package com.fenberix.app

/**
 * Times are minutes after midnight, so the default quiet hours run 22:00 to 07:00 across midnight;
 * a null cameras set allows every camera.
 */
data class NotificationPolicy(
    val categories: Set<String> = setOf("person", "animal", "vehicle", "other"),
    val cameras: Set<String>? = null,
    val activeHours: Boolean = false,
    val activeStart: Int = 0,
    val activeEnd: Int = 0,
    val quietHours: Boolean = false,
    val quietStart: Int = 22 * 60,
    val quietEnd: Int = 7 * 60,
    val cooldownSeconds: Long = 0,
) {
    fun accepts(camera: String, objectLabel: String, localMinute: Int): Boolean =
        notificationCategory(objectLabel) in categories &&
            (cameras == null || camera in cameras) &&
            (!activeHours || minuteInWindow(localMinute, activeStart, activeEnd))

    fun silent(localMinute: Int): Boolean =
        quietHours && minuteInWindow(localMinute, quietStart, quietEnd)

    /**
     * A lastPostedMillis of zero or less means nothing was posted yet; a cooldownSeconds of 30
     * needs 30000 ms elapsed.
     */
    fun cooldownAllows(nowMillis: Long, lastPostedMillis: Long): Boolean =
        lastPostedMillis <= 0 || nowMillis - lastPostedMillis >= cooldownSeconds * 1_000L
}
