/*
 * Enumerates ten named camera function sources, beginning with Unknown.
 */
package com.fenberix.app

internal enum class CameraFunctionSource {
    Unknown, Frigate, Shinobi, Scrypted, Reolink, Dahua, Onvif, HomeAssistant, Ip, Bridge
}
