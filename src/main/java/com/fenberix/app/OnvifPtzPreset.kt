/*
 * Pairs a PTZ preset token with its name, which parsing fills from the token when blank.
 */
package com.fenberix.app

data class OnvifPtzPreset(val token: String, val name: String)
