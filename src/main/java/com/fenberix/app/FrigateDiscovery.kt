/*
 * Turns the device's IPv4 address and prefix length into neighbour addresses to probe. It returns
 * an empty list for malformed input, for prefixes outside 1..30 and for non-private ranges.
 */
package com.fenberix.app

internal fun frigateDiscoveryHosts(address: String, prefix: Int): List<String> {
    val octets = address.split('.').map { it.toIntOrNull() ?: return emptyList() }
    if (octets.size != 4 || octets.any { it !in 0..255 }) return emptyList()
    if (prefix !in 1..30) return emptyList()
    val private = octets[0] == 10 || (octets[0] == 172 && octets[1] in 16..31) ||
        (octets[0] == 192 && octets[1] == 168)
    if (!private) return emptyList()
    val local = octets.fold(0L) { value, octet -> (value shl 8) or octet.toLong() }
    val mask = 0xffff_ffffL shl (32 - prefix) and 0xffff_ffffL
    val network = local and mask
    val broadcast = (0xffff_ffffL xor mask) or network
    val slash24 = local and 0xffff_ff00L
    return (1L..254L).map { slash24 or it }
        .filter { it != local && it > network && it < broadcast }
        .map { host -> (3 downTo 0).joinToString(".") { shift -> (host shr (shift * 8) and 0xff).toString() } }
}
