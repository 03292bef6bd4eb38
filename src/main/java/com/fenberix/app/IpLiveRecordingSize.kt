package com.fenberix.app

/** Longest stored frame axis: 1280 with HD, otherwise 640; shortest axis: 720 with HD, otherwise 360. */
fun ipLiveRecordingSize(width: Int, height: Int, hd: Boolean): Pair<Int, Int> {
    require(width > 0 && height > 0)
    val maxLong = if (hd) 1_280.0 else 640.0
    val maxShort = if (hd) 720.0 else 360.0
    val scale = minOf(1.0, minOf(maxLong / maxOf(width, height), maxShort / minOf(width, height)))
    fun even(value: Double) = (value.toInt().coerceAtLeast(2) / 2) * 2
    return even(width * scale) to even(height * scale)
}
