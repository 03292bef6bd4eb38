/*
 * I/O failure carrying the HTTP or RTSP status that failure classification reads.
 */
package com.fenberix.app

import java.io.IOException

class IpCameraHttpException(val statusCode: Int) :
    IOException("IP camera HTTP $statusCode")
