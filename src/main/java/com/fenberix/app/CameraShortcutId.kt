/*
 * Derives stable shortcut ids from camera keys by SHA-256 hex hashing, and checks that a string
 * has exactly that shape.
 */
package com.fenberix.app

import java.security.MessageDigest

fun cameraShortcutId(key: String): String = "camera-" + MessageDigest.getInstance("SHA-256")
    .digest(key.toByteArray(Charsets.UTF_8))
    .joinToString("") { "%02x".format(it.toInt() and 0xFF) }

/**
 * The 7 prefix chars plus 64 hex digits give 71.
 */
fun validCameraShortcutId(value: String?): Boolean = value != null && value.length == 71 && cameraShortcutPattern.matches(value)

private val cameraShortcutPattern = Regex("camera-[0-9a-f]{64}")
