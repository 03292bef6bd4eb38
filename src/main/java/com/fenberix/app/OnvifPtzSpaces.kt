/*
 * Holds the usable pan/tilt and zoom space URIs; null means no valid space was found.
 */
package com.fenberix.app

data class OnvifPtzSpaces(val panTilt: String?, val zoom: String?)
