/*
 * Carries a Frigate HTTP status code and an expired flag as an IOException.
 */
package com.fenberix.app

import java.io.IOException

internal class FrigateHttpException(val status: Int, val expired: Boolean) :
    IOException("Frigate HTTP $status")
