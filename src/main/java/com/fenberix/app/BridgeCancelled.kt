/*
 * IOException type signalling a cancelled bridge operation, with a fixed message.
 */
package com.fenberix.app

import java.io.IOException

class BridgeCancelled : IOException("Bridge cancelled")
