package com.fenberix.app

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

class BridgePendingRequests<T> {
    private val requests = ConcurrentHashMap<String, T>()

    val values: Collection<T> get() = requests.values
    operator fun get(id: String) = requests[id]

    @Synchronized fun add(id: String, request: T) {
        // The size check and insert run under one lock, so concurrent adds cannot exceed four
        // entries.
        if (requests.size >= 4) throw IOException("Bridge peer busy")
        requests[id] = request
    }

    fun remove(id: String) { requests.remove(id) }
}
