package com.fenberix.app

internal val ONVIF_IMAGE_FIELDS =
    setOf("Brightness", "Contrast", "ColorSaturation", "Sharpness")

internal fun onvifSettingValues(root: OnvifXmlNode): Map<String, String> =
    LinkedHashMap<String, String>().also { walk(it, root, "") }

/**
 * Leaf elements become "Parent / Child" keys. The map holds at most 128 entries of 256 characters
 * each; later leaves are dropped while the walk goes on.
 */
private fun walk(out: LinkedHashMap<String, String>, node: OnvifXmlNode, prefix: String) {
    node.children.forEach { child ->
        val name = if (prefix.isEmpty()) child.name else "$prefix / ${child.name}"
        if (child.children.isEmpty() && child.text.isNotBlank()) {
            if (out.size < 128) out[name] = child.text.take(256)
        } else walk(out, child, name)
    }
}

/**
 * A field is kept only if its value, Min and Max all parse, are finite, min < max and the value
 * lies within range. Output follows ONVIF_IMAGE_FIELDS order.
 */
internal fun parseOnvifImageSettings(
    settings: OnvifXmlNode,
    options: OnvifXmlNode
): List<OnvifImageSetting> = ONVIF_IMAGE_FIELDS.mapNotNull { name ->
    val value = settings.descendant(name)?.text?.toDoubleOrNull() ?: return@mapNotNull null
    val range = options.descendant(name) ?: return@mapNotNull null
    val min = range.child("Min")?.text?.toDoubleOrNull() ?: return@mapNotNull null
    val max = range.child("Max")?.text?.toDoubleOrNull() ?: return@mapNotNull null
    if (listOf(value, min, max).any { !it.isFinite() } || min >= max || value !in min..max) return@mapNotNull null
    OnvifImageSetting(name, value, min, max)
}

/**
 * One read of an ONVIF camera's settings: device information, media profiles, the imaging service
 * endpoint and video source used for image settings, the camera's clock offset, the adjustable
 * image settings (with a flag for a failed imaging read), the advertised service namespaces and
 * the observed imaging values shown read-only.
 */
data class OnvifDeviceSettings(
    val information: Map<String, String>,
    val profiles: List<OnvifProfile>,
    val imagingEndpoint: String?,
    val source: String?,
    val offset: Long,
    val imaging: List<OnvifImageSetting>,
    val imagingFailed: Boolean,
    val services: List<String>,
    val readOnlyImage: Map<String, String>,
)
