/*
 * IOException that carries a non-success Bridge HTTP status code.
 */
package com.fenberix.app

import java.io.IOException

internal class BridgeHttpException(val statusCode: Int) : IOException("Bridge HTTP $statusCode")
