/*
 * Lists the broker failure reasons, each paired with the error string used for it in a broker
 * reply.
 */
package com.fenberix.app

/**
 * wire is compared exactly with a reply's error field. The client also raises CLOSED,
 * TRANSPORT_FAILURE, INVALID_CAPABILITY, SESSION_EXPIRED and INVALID_RESPONSE itself, without a
 * reply.
 */
internal enum class CloudMaisonBrokerFailure(val wire: String) {
    AUTHORIZATION_PENDING("authorization_pending"),
    AUTHORIZATION_DENIED("authorization_denied"),
    SESSION_EXPIRED("session_expired"),
    SESSION_CONSUMED("session_consumed"),
    INVALID_CAPABILITY("invalid_capability"),
    INVALID_REQUEST("invalid_request"),
    INVALID_PROVIDER("invalid_provider"),
    INVALID_STATE("invalid_state"),
    INVALID_SESSION("invalid_session"),
    INVALID_VERIFIER("invalid_verifier"),
    PROVIDER_UNAVAILABLE("provider_unavailable"),
    STORAGE_UNAVAILABLE("storage_unavailable"),
    CRYPTO_UNAVAILABLE("crypto_unavailable"),
    CAPACITY_EXCEEDED("capacity_exceeded"),
    RATE_LIMITED("rate_limited"),
    EXCHANGE_FAILED("exchange_failed"),
    SERVICE_UNAVAILABLE("service_unavailable"),
    INVALID_RESPONSE("invalid_response"),
    TRANSPORT_FAILURE("transport_failure"),
    CLOSED("closed"),
}
