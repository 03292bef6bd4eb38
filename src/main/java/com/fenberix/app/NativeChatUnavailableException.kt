/*
 * Signals that native chat is unavailable, as an IOException with a fixed message.
 */
package com.fenberix.app

import java.io.IOException

class NativeChatUnavailableException : IOException("Native chat unavailable") {
    override fun toString() = "NativeChatUnavailableException: Native chat unavailable"
}
