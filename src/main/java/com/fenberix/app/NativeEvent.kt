/*
 * Holds one camera event: labels, a time string, optional start and end times, a thumbnail and a
 * description.
 */
package com.fenberix.app

import android.graphics.Bitmap

data class NativeEvent(
    val id: String,
    val camera: String,
    val label: String,
    val objectLabel: String,
    val subLabel: String?,
    val time: String,
    val startTime: Double?,
    val endTime: Double?,
    val thumbnail: Bitmap?,
    val description: String? = null,
)
