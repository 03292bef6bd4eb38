/*
 * Tallies discovered identities by role: bridges go into a set, and others go into an
 * insertion-ordered map where a later Unknown never replaces a known role.
 */
package com.fenberix.app

class DiscoveryInventory {
    private val devices = LinkedHashMap<String, DiscoveredRole>()
    private val bridges = mutableSetOf<String>()

    fun clear() {
        devices.clear()
        bridges.clear()
    }

    fun found(identity: String, role: DiscoveredRole) {
        if (role == DiscoveredRole.Bridge) bridges.add(identity)
        else if (role != DiscoveredRole.Unknown || identity !in devices) devices[identity] = role
    }

    fun count(role: DiscoveredRole) = if (role == DiscoveredRole.Bridge) bridges.size else
        devices.values.count { it == role }
}
