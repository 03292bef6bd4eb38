/*
 * Formats a millisecond position as elapsed clock text with negatives treated as zero, so 1_250
 * gives 00:01.25 and 1_000 gives 00:01.
 */
package com.fenberix.app

import android.text.format.DateUtils
import java.util.Locale

// Elapsed clock text, with milliseconds appended only when non-zero.
fun excerptClock(milliseconds: Long): String {
  val seconds = milliseconds.coerceAtLeast(0L) / 1_000L
  val time = DateUtils.formatElapsedTime(seconds)
  val fraction = milliseconds.coerceAtLeast(0L) % 1_000L
  return if (fraction == 0L) time else "$time.${"%03d".format(Locale.ROOT, fraction).trimEnd('0')}"
}
