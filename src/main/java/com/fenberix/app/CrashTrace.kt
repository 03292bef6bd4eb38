/*
 * Serializes a crash record to a JSON object and parses it back strictly. decode returns null
 * instead of throwing when the text exceeds 1,024 characters, carries any key set other than the
 * four encode writes, names an unknown enum or has an out-of-range value.
 */
package com.fenberix.app

import org.json.JSONObject

data class CrashTrace(
    val screen: DiagnosticScreen,
    val category: CrashCategory,
    val playbackCode: Int?,
    val time: Long
) {
    fun encode(): String = JSONObject()
        .put("screen", screen.name)
        .put("category", category.name)
        .put("playbackCode", playbackCode ?: JSONObject.NULL)
        .put("time", time)
        .toString()

    companion object {
        fun decode(value: String, now: Long): CrashTrace? = runCatching {
            require(value.length <= 1_024)
            val json = JSONObject(value)
            require(json.keys().asSequence().toSet() == setOf("screen", "category", "playbackCode", "time"))
            val time = json.getLong("time")
            // The window is 604,800,000 ms; a time later than now is rejected as well.
            require(time in (now - 7L * 24 * 60 * 60 * 1_000)..now)
            CrashTrace(
                DiagnosticScreen.valueOf(json.getString("screen")),
                CrashCategory.valueOf(json.getString("category")),
                if (json.isNull("playbackCode")) null else json.getInt("playbackCode").also { require(it in 0..100_000) },
                time
            )
        }.getOrNull()
    }
}
