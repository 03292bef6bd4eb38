/*
 * An IOException subtype, so callers catching IOException also catch recording-format failures.
 */
package com.fenberix.app

import java.io.IOException

class DahuaVideoFormatException : IOException("Dahua recording format unsupported")
