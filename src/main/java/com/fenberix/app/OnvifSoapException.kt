/*
 * An IOException for a rejected SOAP request, with flags for authentication, permission or
 * unsupported failures.
 */
package com.fenberix.app

import java.io.IOException

internal class OnvifSoapException(
    val authentication: Boolean = false,
    val permission: Boolean = false,
    val unsupported: Boolean = false,
) : IOException("ONVIF SOAP request rejected")
