/*
 * The reactions a caller can choose from after a provider operation fails.
 */
package com.fenberix.app

enum class ProviderFailureAction { RECONNECT, RETRY, NONE }
