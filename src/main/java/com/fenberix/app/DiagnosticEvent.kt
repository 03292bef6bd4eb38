/*
 * A single playback error code, tagged with the provider that reported it.
 */
package com.fenberix.app

data class DiagnosticEvent(val provider: DiagnosticProvider, val code: Int)
