package com.fenberix.app

data class OnvifCredentials(val username: String, val password: String) {
    override fun toString() = "OnvifCredentials([redacted])"
}
