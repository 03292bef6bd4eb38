/*
 * Pairs with a bridge and then reads its connectivity and camera catalogue as size-limited JSON
 * over HTTP. Every call made through read and every transport made in directRead is registered
 * under one lock, so close() can cancel or close it. claim posts the pairing code to the local
 * endpoint with short handshake timeouts. If that fails before any request headers were sent, it
 * retries once at the external endpoint, then checks that the reply echoes the ticket. A result
 * that finishes after close() becomes BridgeCancelled instead.
 */
package com.fenberix.app

import java.io.Closeable
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLException
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class BridgeClient(baseClient: OkHttpClient? = null) : Closeable {
  companion object {
    /**
     * The handshake limits keep the local pairing attempt short, and the longer direct limit
     * applies only to the external fallback.
     */
    private const val HANDSHAKE_CONNECT_MILLIS = 650L
    private const val HANDSHAKE_CALL_MILLIS = 2_500L
    private const val DIRECT_CONNECT_MILLIS = 5_000L
  }
  private val client = bridgeHttp(baseClient)
  private val lock = Any()
  private val calls = mutableSetOf<Call>()
  private val directReads = mutableSetOf<BridgeHaDirectTransport>()
  private var closed = false

  /**
   * A declared content length above limit is rejected (an unknown length of -1 passes), and
   * bridgeRead applies the same limit to the stream itself.
   */
  private fun read(request: Request, limit: Int, http: OkHttpClient = client): JSONObject {
    val call = synchronized(lock) {
      // The closed check and the registration share one lock, so close() cannot run between them
      // and miss this call.
      if (closed) throw BridgeCancelled()
      http.newCall(request).also { calls += it }
    }
    return try {
      call.execute().use { response ->
        bridgeStatus(response.code)
        val body = response.body ?: throw IOException("Missing Bridge response")
        require(body.contentLength() <= limit)
        val payload = body.byteStream().use { bridgeRead(it, limit) }
        bridgeJson(payload).also {
          // If close() ran while the body was being read, the parsed result is thrown away as
          // BridgeCancelled.
          synchronized(lock) { if (closed) throw BridgeCancelled() }
        }
      }
    } finally {
      // Removal happens in finally, so calls that fail or throw do not stay in the set that
      // close() cancels.
      synchronized(lock) { calls -= call }
    }
  }

  fun claim(ticket: BridgePairingTicket, name: String): BridgeConnection {
    // The name must be 1 to 80 characters, not blank, and free of ISO control characters.
    require(name.isNotBlank() && name.length <= 80 && name.none { Character.isISOControl(it) })
    val direct = ticket.direct ?: throw BridgeDirectRequired()
    val endpoint = direct.endpoint
    val body = JSONObject().put("code", ticket.code).put("name", name).toString()
    // Both attempts are built from pinned with newBuilder, which keeps this listener, so sent
    // becomes true once any attempt starts writing request headers.
    val sent = AtomicBoolean(false)
    val pinned = bridgeDirectPinnedClient(direct, client).newBuilder()
      .eventListener(object : EventListener() {
        override fun requestHeadersStart(call: Call) {
          sent.set(true)
        }
      })
      .build()
    fun claimAt(payload: String, base: String, http: OkHttpClient = pinned): JSONObject {
      val request = Request.Builder()
        .url("$base/pairing/claim")
        .post(payload.toRequestBody("application/json".toMediaType()))
        .build()
      return read(request, 16 * 1024, http)
    }
    val json = try {
      claimAt(
        body,
        endpoint,
        http = pinned.newBuilder()
          .connectTimeout(HANDSHAKE_CONNECT_MILLIS, TimeUnit.MILLISECONDS)
          .callTimeout(HANDSHAKE_CALL_MILLIS, TimeUnit.MILLISECONDS)
          .build()
      )
    } catch (error: IOException) {
      // A close() during the local attempt stops the external fallback.
      synchronized(lock) { if (closed) throw BridgeCancelled() }
      // Retry over the external endpoint only when no request reached the local one.
      if (sent.get() || direct.externalOrigin.isEmpty() || error is SSLException ||
        error is BridgeCancelled || error is ProviderAccessException) {
        throw error
      }
      claimAt(
        body,
        direct.externalEndpoint,
        http = pinned.newBuilder()
          .connectTimeout(DIRECT_CONNECT_MILLIS, TimeUnit.MILLISECONDS)
          .callTimeout(DIRECT_CONNECT_MILLIS, TimeUnit.MILLISECONDS)
          .build()
      )
    } finally {
      // Pooled connections of the pinned client are evicted on its dispatcher's executor, after
      // both success and failure.
      pinned.dispatcher.executorService.execute { pinned.connectionPool.evictAll() }
    }
    // The reply must carry version 1 and repeat the ticket's endpoint, mode and external endpoint;
    // otherwise require throws IllegalArgumentException.
    require(json.get("version") == 1 && json.bridgeString("endpoint") == endpoint)
    require(json.bridgeString("mode") == "ha-direct" &&
      json.bridgeString("externalEndpoint") == direct.externalEndpoint)
    val deviceId = json.bridgeString("deviceId")
    val token = json.bridgeString("token")
    // Pairing returns no cameras; they are fetched later through catalogue.
    val cameras = emptyList<BridgeCamera>()
    val connectivity = direct.validateConnectivity(json.getJSONObject("connectivity"))
    return BridgeConnection(
      endpoint,
      deviceId,
      token,
      cameras,
      connectivity,
      bridgeDashboardCapability(json),
      direct = direct,
    )
  }

  /**
   * Each read gets its own transport, registered so close() can close it. The closed lambda lets
   * the transport see cancellation, and only status 200 is accepted.
   */
  private fun directRead(connection: BridgeConnection, path: String, limit: Int): JSONObject {
    val direct = connection.direct ?: throw BridgeDirectRequired()
    val transport = synchronized(lock) {
      if (closed) throw BridgeCancelled()
      BridgeHaDirectTransport(direct, client).also { directReads += it }
    }
    return try {
      val response = transport.getAuthenticated(
        path,
        limit,
        { synchronized(lock) { closed } },
        BridgeRoutePolicy.AUTO,
        connection.token
      )
      require(response.status == 200)
      bridgeJson(response.body).also { synchronized(lock) { if (closed) throw BridgeCancelled() } }
    } finally {
      transport.close()
      synchronized(lock) { directReads -= transport }
    }
  }

  fun connectivity(connection: BridgeConnection): BridgeConnectivity {
    val direct = connection.direct ?: throw BridgeDirectRequired()
    val json = directRead(connection, "/v1/connectivity", 32 * 1024)
    val connectivity = BridgeConnectivity.parseDirect(json)
    // The reported certificate and sha256 must match the paired profile.
    require(connectivity.certificate == direct.certificate && connectivity.sha256 == direct.sha256)
    return connectivity
  }

  /**
   * Other IOExceptions leave the connection as it was, while access, cancellation and TLS failures
   * are rethrown. A failed require in connectivity also propagates.
   */
  fun refreshConnectivity(connection: BridgeConnection): BridgeConnection {
    if (connection.direct == null) throw BridgeDirectRequired()
    val connectivity = try {
      connectivity(connection)
    } catch (error: ProviderAccessException) {
      throw error
    } catch (error: BridgeCancelled) {
      throw error
    } catch (error: SSLException) {
      throw error
    } catch (error: IOException) {
      return connection
    }
    return connection.copy(
      connectivity = connectivity
    )
  }

  fun cameras(connection: BridgeConnection): List<BridgeCamera> =
    catalogue(connection).cameras

  /**
   * The catalogue holds at most 32 cameras with unique ids, and each stream path is derived from
   * its id: id "a1" must report "v1/cameras/a1/hls/index.m3u8".
   */
  fun catalogue(connection: BridgeConnection): BridgeCatalogue {
    bridgeEndpoint(connection.endpoint)
    return directRead(connection, "/v1/cameras", 1024 * 1024).let { json ->
      require(json.get("version") == 1)
      val array = json.getJSONArray("cameras")
      require(array.length() <= 32)
      val items = (0 until array.length()).map { index ->
        val item = array.getJSONObject(index)
        val id = item.bridgeString("id")
        // get checks for a real JSON boolean, because getBoolean alone also accepts the strings
        // "true" and "false".
        require(item.get("canStream") is Boolean)
        val canStream = item.getBoolean("canStream")
        require(item.bridgeString("transport") == "hls" &&
          item.bridgeString("stream") == "v1/cameras/$id/hls/index.m3u8")
        BridgeCamera(id, item.bridgeString("name"), canStream)
      }
      require(items.map { it.id }.distinct().size == items.size)
      BridgeCatalogue(items, bridgeDashboardCapability(json))
    }
  }

  /**
   * A second close() returns early. Cancelling and closing happen under the lock, while pool
   * eviction runs later on the dispatcher's executor.
   */
  override fun close() {
    synchronized(lock) {
      if (closed) return
      closed = true
      calls.forEach(Call::cancel)
      directReads.forEach(BridgeHaDirectTransport::close)
    }
    client.dispatcher.executorService.execute { client.connectionPool.evictAll() }
  }

  override fun toString() = "BridgeClient([redacted])"
}
