/*
 * The route label a diagnostic check records, written by name into reports.
 */
package com.fenberix.app

enum class DiagnosticRoute {
    Local,
    External,
    Primary,
    Unknown,
}
