/*
 * Carries a broker failure reason and an HTTP status as an IOException, with the reason's wire
 * string in its message; status 0 means none.
 */
package com.fenberix.app

import java.io.IOException

internal class CloudMaisonBrokerException(
    val reason: CloudMaisonBrokerFailure,
    val status: Int = 0,
) : IOException("Maison authorization: ${reason.wire}")
