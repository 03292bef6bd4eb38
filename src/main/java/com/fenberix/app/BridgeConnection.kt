/*
 * Holds a paired bridge's endpoint, credentials, cameras, dashboard flags and optional direct
 * profile, with every rule checked in init. copy, withDirectAddresses and withDashboardAccess all
 * go through the constructor, so every derived connection is validated again.
 */
package com.fenberix.app

import java.net.URI

class BridgeConnection(
  val endpoint: String,
  val deviceId: String,
  val token: String,
  cameras: List<BridgeCamera>,
  val connectivity: BridgeConnectivity? = null,
  val dashboardRead: Boolean = false,
  val dashboardEnabled: Boolean = false,
  val direct: BridgeDirectProfile? = null
) {
  /**
   * toList makes a new list, so later changes to the caller's list do not reach this connection.
   */
  val cameras: List<BridgeCamera> = cameras.toList()

  init {
    bridgeEndpoint(endpoint)
    require(bridgeIdPattern.matches(deviceId))
    bridgeSecret(token)
    // Dashboard access may be enabled only while dashboard read is granted.
    require(!dashboardEnabled || dashboardRead)
    require(this.cameras.size <= 32 && this.cameras.map(BridgeCamera::id).distinct().size == this.cameras.size)
    // When a direct profile is present, the endpoint path must be exactly /v1/bridges/ followed by
    // that profile's bridgeId.
    require(direct == null ||
      URI(endpoint).rawPath == "/v1/bridges/${direct.bridgeId}")
  }

  fun copy(
    endpoint: String = this.endpoint,
    deviceId: String = this.deviceId,
    token: String = this.token,
    cameras: List<BridgeCamera> = this.cameras,
    connectivity: BridgeConnectivity? = this.connectivity,
    dashboardRead: Boolean = this.dashboardRead,
    dashboardEnabled: Boolean = this.dashboardEnabled,
    direct: BridgeDirectProfile? = this.direct
  ) = BridgeConnection(endpoint, deviceId, token, cameras, connectivity, dashboardRead, dashboardEnabled, direct)

  fun withDirectAddresses(localOrigin: String, externalOrigin: String): BridgeConnection {
    val paired = direct ?: throw BridgeDirectRequired()
    return copy(direct = paired.copy(localOrigin = localOrigin, externalOrigin = externalOrigin))
  }

  fun sameDirectProfile(other: BridgeConnection): Boolean = direct == other.direct

  /**
   * By default, enabled stays true only if it was already on and read is still granted; for
   * example, passing read=false makes enabled false.
   */
  fun withDashboardAccess(read: Boolean, enabled: Boolean = dashboardEnabled && read) =
    copy(dashboardRead = read, dashboardEnabled = enabled)

  override fun toString() = "BridgeConnection([redacted])"
}
