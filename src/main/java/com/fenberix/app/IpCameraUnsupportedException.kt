/*
 * An IOException raised for IP camera video that is not supported.
 */
package com.fenberix.app

import java.io.IOException

class IpCameraUnsupportedException : IOException("Unsupported IP camera video")
