/*
 * Groups a base URL with a token and username.
 */
package com.fenberix.app

data class NativeSession(val baseUrl: String, val token: String, val username: String)
