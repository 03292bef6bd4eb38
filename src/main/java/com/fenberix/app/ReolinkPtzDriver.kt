/*
 * Drives pan, tilt and zoom through one Reolink client. After close, discover and move fail their
 * check and stop does nothing.
 */
package com.fenberix.app

internal class ReolinkPtzDriver(private val camera: IpCamera) : CameraPtzDriver {
  private val client = ReolinkClient(requireNotNull(camera.reolink).endpoint)
  @Volatile private var closed = false
  override fun discover(): CameraPtzState { check(!closed); val caps = client.capabilities(camera); return CameraPtzState(caps.pan && caps.tilt, caps.zoom, emptyList()) }
  /**
   * "in" and "out" become zoom steps; any other direction string goes to the client unchanged.
   */
  override fun move(direction: String) { check(!closed); client.ptzStep(camera, when(direction){"in"->"zoom_in";"out"->"zoom_out";else->direction}) }
  override fun stop() { if (!closed) client.ptzStop(camera) }
  override fun preset(token: String) = throw UnsupportedOperationException("Reolink presets are not enabled")
  override fun close() { closed = true; client.close() }
}
