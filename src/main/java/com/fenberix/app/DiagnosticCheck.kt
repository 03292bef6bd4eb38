/*
 * The outcome of one numbered provider check, with an optional route and camera count.
 */
package com.fenberix.app

data class DiagnosticCheck(
    val provider: DiagnosticProvider,
    val number: Int,
    val state: DiagnosticState,
    val route: DiagnosticRoute = DiagnosticRoute.Unknown,
    val cameraCount: Int? = null,
)
