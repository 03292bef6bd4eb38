/*
 * Thrown when the chosen ONVIF profile cannot be found or used.
 */
package com.fenberix.app

import java.io.IOException

internal class OnvifProfileUnavailableException : IOException("Selected ONVIF profile unavailable")
