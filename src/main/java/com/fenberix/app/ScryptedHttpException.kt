package com.fenberix.app

import java.io.IOException

/** HTTP failure that keeps the response status code. */
internal class ScryptedHttpException(
    val statusCode: Int,
    message: String
) : IOException(message)
