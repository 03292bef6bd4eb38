/*
 * Maps diagnostic outcomes to advice categories. For a video result, diagnosticVideoAdvice checks
 * a decoder error code first, then any recorded failure state through diagnosticAdvice, and only
 * then the video state itself.
 */
package com.fenberix.app

internal fun diagnosticAdvice(state: DiagnosticState): DiagnosticAdvice = when (state) {
    DiagnosticState.Ok, DiagnosticState.NetworkOnly, DiagnosticState.Cancelled ->
        DiagnosticAdvice.None
    DiagnosticState.Authentication, DiagnosticState.Permission -> DiagnosticAdvice.Credentials
    DiagnosticState.Tls -> DiagnosticAdvice.Certificate
    DiagnosticState.Timeout, DiagnosticState.Unreachable -> DiagnosticAdvice.Network
    DiagnosticState.SessionExpired -> DiagnosticAdvice.SessionExpired
    DiagnosticState.Error -> DiagnosticAdvice.Retry
}

internal fun diagnosticVideoAdvice(value: DiagnosticVideoResult): DiagnosticAdvice {
    // Takes precedence over the failure, so a result whose error code passes
    // decoderCompatibilityError and that also has a Tls failure gives Decoder, not Certificate.
    if (value.errorCode?.let(::decoderCompatibilityError) == true) return DiagnosticAdvice.Decoder
    value.failure?.let { return diagnosticAdvice(it) }
    return if (value.state == DiagnosticVideoState.Timeout) {
        DiagnosticAdvice.Network
    } else {
        DiagnosticAdvice.Retry
    }
}
