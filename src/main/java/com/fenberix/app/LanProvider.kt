/*
 * Enumerates LAN providers, each with a short key and a display title; discovery reports
 * HomeAssistant, Bridge and Ip.
 */
package com.fenberix.app

enum class LanProvider(
  val key: String,
  val title: String,
) {
  Frigate("frigate", "Frigate"),
  Shinobi("shinobi", "Shinobi"),
  Scrypted("scrypted", "Scrypted"),
  Reolink("reolink", "Reolink"),
  Dahua("dahua", "Dahua"),
  HomeAssistant("ha", "Home Assistant"),
  Ip("ip", "IP / Webcam"),
  Bridge("fenberix-bridge", "Fenberix Bridge"),
}
