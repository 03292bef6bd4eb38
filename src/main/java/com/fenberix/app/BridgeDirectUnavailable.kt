/*
 * IOException carrying the fixed message that bridge direct video is unavailable.
 */
package com.fenberix.app

import java.io.IOException

class BridgeDirectUnavailable : IOException("Bridge direct video unavailable")
