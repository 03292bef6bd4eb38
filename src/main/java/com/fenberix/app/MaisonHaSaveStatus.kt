/*
 * Enumerates seven named outcomes of a save, with no data or behaviour.
 */
package com.fenberix.app

enum class MaisonHaSaveStatus {
    SAVED,
    STALE,
    CAPACITY,
    LIMIT,
    FAILED,
    PARTIAL,
    CANCELLED,
}
