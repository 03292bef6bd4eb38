/*
 * The possible outcomes of one diagnostic check, from success to failures and cancellation.
 */
package com.fenberix.app

enum class DiagnosticState { Ok, NetworkOnly, Authentication, SessionExpired, Tls, Timeout, Unreachable, Error, Permission, Cancelled }
