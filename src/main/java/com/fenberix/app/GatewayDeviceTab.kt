/*
 * Two tabs that split entities into added and available groups.
 */
package com.fenberix.app

internal enum class GatewayDeviceTab { Added, Available }
