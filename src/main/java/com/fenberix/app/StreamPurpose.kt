/*
 * Tells apart the two contexts a stream is chosen for.
 */
package com.fenberix.app

enum class StreamPurpose { Mosaic, Fullscreen }
