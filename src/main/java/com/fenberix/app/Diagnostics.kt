/*
 * Turns a thrown error into a DiagnosticState, first by the kind connectionFailureKind gives and
 * then by exception types in the cause chain from connectionFailureCauses. The probe variant lets
 * a caller-known cancellation win and can report a cancelled state as a timeout.
 */
package com.fenberix.app

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

internal fun diagnosticFailure(error: Throwable): DiagnosticState {
    val chain = connectionFailureCauses(error)
    return when (connectionFailureKind(error)) {
        ConnectionFailureKind.CANCELLED -> DiagnosticState.Cancelled
        ConnectionFailureKind.PERMISSION -> DiagnosticState.Permission
        ConnectionFailureKind.SESSION_EXPIRED -> DiagnosticState.SessionExpired
        ConnectionFailureKind.AUTHENTICATION -> DiagnosticState.Authentication
        ConnectionFailureKind.TLS -> DiagnosticState.Tls
        // Network failures become Timeout when any cause is a socket or concurrent timeout, else
        // Unreachable.
        ConnectionFailureKind.NETWORK -> if (chain.any { it is SocketTimeoutException || it is TimeoutException }) DiagnosticState.Timeout else DiagnosticState.Unreachable
        else -> when {
            chain.any { it is TimeoutException } -> DiagnosticState.Timeout
            // Only an exact IOException last in the chain, not a subclass, counts as unreachable.
            chain.lastOrNull()?.javaClass == IOException::class.java &&
                connectionFailureKind(error) == ConnectionFailureKind.UNKNOWN -> DiagnosticState.Unreachable
            else -> DiagnosticState.Error
        }
    }
}

internal fun diagnosticProbeFailure(error: Throwable, cancelled: Boolean): DiagnosticState =
    if (cancelled) DiagnosticState.Cancelled else {
        val chain = connectionFailureCauses(error)
        when (val state = diagnosticFailure(error)) {
            // Interrupted I/O with no cancellation or interrupt exception in the chain reads as
            // Timeout.
            DiagnosticState.Cancelled -> if (chain.any { it is InterruptedIOException } && chain.none { it is CancellationException || it is InterruptedException }) DiagnosticState.Timeout else state
            else -> state
        }
    }
