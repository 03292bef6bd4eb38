/*
 * A camera's key and display name.
 */
package com.fenberix.app

data class TransferCamera(val key: String, val name: String)
