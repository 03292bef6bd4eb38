/*
 * IOException carrying a fixed message that a new direct QR is required.
 */
package com.fenberix.app

import java.io.IOException

class BridgeDirectRequired : IOException("A new Home Assistant direct QR is required")
