/*
 * Returns the first reconnectable error, wrapping non-IO ones; otherwise unavailability caused by
 * the first error.
 */
package com.fenberix.app

import java.io.IOException

internal fun frigateDashboardFailure(errors: List<Throwable>): IOException =
    errors.firstOrNull(::connectionCanReconnect)?.let {
        it as? IOException ?: IOException("Frigate access unavailable", it)
    } ?: IOException("Frigate unavailable", errors.firstOrNull())
