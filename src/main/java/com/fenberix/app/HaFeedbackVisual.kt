/*
 * Declares the three visual feedback states: idle, pending and error.
 */
package com.fenberix.app

internal enum class HaFeedbackVisual { Idle, Pending, Error }
