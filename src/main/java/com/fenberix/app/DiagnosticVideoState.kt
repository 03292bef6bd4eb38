/*
 * Lists the five outcomes a diagnostic video check can report.
 */
package com.fenberix.app

enum class DiagnosticVideoState { Pending, Decoded, ImageOnly, Failed, Timeout }
