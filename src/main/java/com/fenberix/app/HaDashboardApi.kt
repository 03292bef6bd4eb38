/*
 * Defines the client the dashboard uses to read entity states and send commands, and it is
 * Closeable, so its owner must close it. Only states and setPower lack defaults. The read-style
 * defaults return an empty list, null or nothing instead of throwing.
 */
package com.fenberix.app

import java.io.Closeable
import java.io.IOException

import org.json.JSONException

interface HaDashboardApi : Closeable {
    /**
     * The declared exceptions become checked exceptions for Java callers; a failed fetch or parse
     * surfaces here rather than as an empty list.
     */
    @Throws(IOException::class, JSONException::class)
    fun states(): List<HaDashboardEntity>
    fun setPower(entityId: String, enabled: Boolean)

    // Optional operations fail unless an implementation overrides them.
    fun forecast(entityId: String): List<HaWeatherDay> = emptyList()
    fun setLight(entity: HaDashboardEntity, change: HaLightChange): Unit = throw IOException("Unsupported light options")
    fun runFavorite(entity: HaDashboardEntity): Unit = throw IOException("Unsupported favorite")
    fun setCover(entity: HaDashboardEntity, change: HaCoverChange): Unit = throw IOException("Unsupported cover")
    fun setTemperature(entity: HaDashboardEntity, temperature: Double): Unit =
        throw IOException("Unsupported thermostat")
    fun setHvacMode(entity: HaDashboardEntity, mode: String): Unit =
        throw IOException("Unsupported thermostat")
    fun setAlarm(entity: HaDashboardEntity, action: HaAlarmAction, code: String?): Unit =
        throw IOException("Unsupported alarm")
    fun history(entityId: String, unit: String, start: Long, end: Long): HaAirHistory? = null
    fun onBatteryMetadataChanged(listener: (() -> Unit)?) = Unit
}
