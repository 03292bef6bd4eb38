/*
 * Pairs a camera name with how many summary events it had.
 */
package com.fenberix.app

data class LocalCameraCount(val camera: String, val count: Int)
