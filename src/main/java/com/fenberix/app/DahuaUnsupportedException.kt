package com.fenberix.app

import java.io.IOException

/** Thrown when a Dahua device does not offer the native access the app needs. */
class DahuaUnsupportedException : IOException("Dahua device unsupported")
