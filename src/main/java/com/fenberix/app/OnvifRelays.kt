/*
 * Keeps RelayOutputs nodes whose token is 1 to 256 characters with no control characters, cuts
 * mode to 40 characters, then drops repeated tokens and keeps the first 128 relays.
 */
package com.fenberix.app

internal fun parseOnvifRelays(root: OnvifXmlNode): List<OnvifRelay> =
    root.descendants("RelayOutputs").mapNotNull { relay ->
        val token = relay.attributes["token"]?.takeIf { it.length in 1..256 && it.none(Character::isISOControl) } ?: return@mapNotNull null
        OnvifRelay(
            token = token,
            mode = relay.descendant("Mode")?.text.orEmpty().take(40),
        )
    }.distinctBy { it.token }.take(128)
