/*
 * Names the four routes a bridge request can take.
 */
package com.fenberix.app

internal enum class BridgeRoute { LOCAL, EXTERNAL, P2P, RELAY }
