/*
 * Closeable talk controller contract: an optional view, a change callback carrying two flags and
 * an optional integer, lifecycle hooks and begin/end calls.
 */
package com.fenberix.app

import android.view.View
import java.io.Closeable

interface LiveCameraTalk : Closeable {
  val view: View?
  var onChanged: ((Boolean, Boolean, Int?) -> Unit)?
  fun activate()
  fun pause()
  fun onMicrophonePermissionResult()
  fun begin()
  fun end()
}
