/*
 * A progress snapshot where total -1 means unknown. percent is capped at 99, so 500 of 500 gives
 * 99.
 */
package com.fenberix.app

data class MediaTransferProgress(val bytes: Long, val total: Long) {
    init {
        require(bytes >= 0 && total >= -1 && (total < 0 || bytes <= total))
    }

    val percent: Int?
        get() = if (total <= 0) null else ((bytes.toDouble() / total) * 100).toInt()
            .coerceIn(0, 99)
}
