/*
 * Pairs a token with a username.
 */
package com.fenberix.app

data class NativeLogin(val token: String, val username: String)
