/*
 * Kinds of guidance a diagnostic result can point the user toward.
 */
package com.fenberix.app

enum class DiagnosticAdvice {
    None,
    Credentials,
    SessionExpired,
    Certificate,
    Network,
    Retry,
    Decoder,
}
