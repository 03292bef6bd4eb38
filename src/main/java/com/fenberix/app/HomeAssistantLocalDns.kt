/*
 * Wraps an OkHttp Dns resolver so every lookup is answered by the delegate, and checks the result
 * only when the hostname is the configured local host.
 */
package com.fenberix.app

import java.net.InetAddress
import java.net.UnknownHostException

import okhttp3.Dns

// The configured local host is only accepted when it resolves to private, loopback or link-local addresses.
fun homeAssistantLocalDns(delegate: Dns, localHost: String): Dns = object : Dns {
                override fun lookup(hostname: String): List<InetAddress> =
                    delegate.lookup(hostname).also { found ->
                        if (hostname.equals(localHost, ignoreCase = true) && (found.isEmpty() || found.any {
                                !(it.isSiteLocalAddress || it.isLoopbackAddress || it.isLinkLocalAddress ||
                                    (it.address.size == 16 && it.address[0].toInt() and 0xFE == 0xFC))
                            })) {
                            // Throwing here makes the caller see a failed lookup instead of a
                            // connection to a refused address.
                            throw UnknownHostException("Home Assistant local address refused")
                        }
                    }
            }
