/*
 * Sources that a diagnostic check or playback error can be attributed to.
 */
package com.fenberix.app

enum class DiagnosticProvider {
    Frigate,
    Shinobi,
    Scrypted,
    HomeAssistant,
    Onvif,
    Ip,
    Application,
}
