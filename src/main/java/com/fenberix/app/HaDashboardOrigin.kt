/*
 * Plain value type holding an origin's key, title and kind.
 */
package com.fenberix.app

data class HaDashboardOrigin(val key: String, val title: String, val kind: String)
