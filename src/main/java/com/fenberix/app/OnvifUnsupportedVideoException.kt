/*
 * An IOException with a fixed message for an unsupported video profile.
 */
package com.fenberix.app

import java.io.IOException

internal class OnvifUnsupportedVideoException : IOException("Unsupported ONVIF video profile")
