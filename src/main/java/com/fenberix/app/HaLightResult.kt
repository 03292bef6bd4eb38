package com.fenberix.app

/**
 * Outcome of sending a light change: succeeded, busy, or failed.
 */
internal enum class HaLightResult { Success, Busy, Failed }
