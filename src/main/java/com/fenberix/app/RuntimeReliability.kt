package com.fenberix.app

// 1.2 s, 2.4 s, 4.8 s, 9.6 s, 19.2 s, then a 30 s ceiling.
internal fun streamRetryDelay(attempt: Int): Long =
    (1_200L * (1L shl attempt.coerceIn(0, 5))).coerceAtMost(30_000L)
