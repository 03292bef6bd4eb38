/*
 * IOException carrying why a Maison read failed, with status 0 when none is given.
 */
package com.fenberix.app

import java.io.IOException

class CloudMaisonAccessException(
    val reason: CloudMaisonAccessFailure,
    val status: Int = 0,
) : IOException("Maison read: ${reason.name}")
