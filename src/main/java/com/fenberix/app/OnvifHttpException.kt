/*
 * An IOException that carries the HTTP status code of an ONVIF request.
 */
package com.fenberix.app

import java.io.IOException

internal class OnvifHttpException(val statusCode: Int) : IOException("ONVIF HTTP $statusCode")
