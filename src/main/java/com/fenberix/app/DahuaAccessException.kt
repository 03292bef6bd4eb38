/*
 * Dahua-specific ProviderAccessException carrying the failing status code.
 */
package com.fenberix.app

internal class DahuaAccessException(statusCode: Int) : ProviderAccessException(statusCode)
