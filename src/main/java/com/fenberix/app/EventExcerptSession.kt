/*
 * ViewModel that keeps the excerpt key, range and active flag across configuration changes.
 */
package com.fenberix.app

import androidx.lifecycle.ViewModel

class EventExcerptSession : ViewModel() {
  internal var key: String? = null; internal var range: EventExcerptRange? = null; internal var active = false
}
