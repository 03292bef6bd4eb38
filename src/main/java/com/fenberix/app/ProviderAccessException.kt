/*
 * I/O failure for refused provider access, optionally carrying a status code.
 */
package com.fenberix.app

import java.io.IOException

open class ProviderAccessException(val status: Int? = null) : IOException("Provider access refused")
