/*
 * Turns a parsed ONVIF XML tree into what the PTZ controls need. It takes the generic relative
 * pan/tilt and zoom translation space URIs, but only when their ranges are usable. It also builds
 * a cleaned, de-duplicated list of presets.
 */
package com.fenberix.app

const val ONVIF_RELATIVE_PAN_TILT =
    "http://www.onvif.org/ver10/tptz/PanTiltSpaces/TranslationGenericSpace"
const val ONVIF_RELATIVE_ZOOM =
    "http://www.onvif.org/ver10/tptz/ZoomSpaces/TranslationGenericSpace"

internal fun parseOnvifPtzSpaces(root: OnvifXmlNode): OnvifPtzSpaces {
    // A range is usable only if it is finite and spans at least [-0.1, 0.1].
    fun isValidRange(node: OnvifXmlNode, name: String): Boolean {
        val min = node.child(name)?.child("Min")?.text?.toDoubleOrNull() ?: return false
        val max = node.child(name)?.child("Max")?.text?.toDoubleOrNull() ?: return false
        return min.isFinite() && max.isFinite() && min <= -0.1 && max >= 0.1
    }
    // Takes the first pan/tilt space whose URI is the generic one and whose X and Y ranges both
    // pass; if none matches, panTilt is null.
    val panTilt = root.descendants("RelativePanTiltTranslationSpace").firstOrNull {
        it.child("URI")?.text == ONVIF_RELATIVE_PAN_TILT &&
            isValidRange(it, "XRange") &&
            isValidRange(it, "YRange")
    }?.child("URI")?.text
    val zoom = root.descendants("RelativeZoomTranslationSpace").firstOrNull {
        it.child("URI")?.text == ONVIF_RELATIVE_ZOOM && isValidRange(it, "XRange")
    }?.child("URI")?.text
    return OnvifPtzSpaces(panTilt, zoom)
}

internal fun parseOnvifPtzPresets(root: OnvifXmlNode): List<OnvifPtzPreset> =
    root.descendants("Preset").mapNotNull { preset ->
        val token = preset.attributes["token"]?.takeIf {
            // A preset is dropped unless its token is non-blank, at most 64 characters long and
            // free of control characters.
            it.isNotBlank() && it.length <= 64 && it.none(Char::isISOControl)
        } ?: return@mapNotNull null
        // The name is cut to 160 characters, and a missing or blank name falls back to the token.
        val name = preset.child("Name")?.text?.take(160)?.takeIf { it.isNotBlank() } ?: token
        OnvifPtzPreset(token, name)
    }.distinctBy { it.token }.take(128)
