package com.fenberix.app

/** HTTP media transport to the Bridge. */
interface BridgeMediaTransport {
    /**
     * limit caps the reply size in bytes. When cancelled returns true, the request is aborted.
     */
    fun get(path: String, limit: Int, cancelled: () -> Boolean): BridgeReply
}
