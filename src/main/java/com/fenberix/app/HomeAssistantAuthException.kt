/*
 * Signals rejected Home Assistant authentication as an IOException with a status code defaulting
 * to 401.
 */
package com.fenberix.app

import java.io.IOException

internal class HomeAssistantAuthException(val statusCode: Int = 401) : IOException("Home Assistant authentication failed")
