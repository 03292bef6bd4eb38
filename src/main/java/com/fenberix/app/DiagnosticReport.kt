/*
 * Builds a diagnostic report as indented JSON at schema 2. encode checks the version and surface
 * first, then writes the checks, the last 64 playback errors, the last 64 video test results and
 * an optional crash trace, which is parsed from CrashTrace.encode into a nested object.
 */
package com.fenberix.app

import kotlin.ranges.coerceIn
import org.json.JSONArray
import org.json.JSONObject

object DiagnosticReport {
    fun encode(
        version: String,
        sdk: Int,
        surface: String,
        checks: List<DiagnosticCheck>,
        events: List<DiagnosticEvent>,
        model: String = "unknown",
        videos: List<DiagnosticVideoResult> = emptyList(),
        crash: CrashTrace? = null,
    ): String {
        // The version must be two to four dot-separated numbers, optionally ending in -preview,
        // and at most 80 characters; 2.4.1-preview passes, while 2.4.1-beta throws
        // IllegalArgumentException.
        require(
            version.length <= 80 &&
                (Regex("[0-9]+(?:\\.[0-9]+){1,3}(?:-preview)?").matches(version) ||
                    (version == "1.79" &&
                        Regex("[0-9]+(?:\\.[0-9]+){1,3}(?:-[A-Za-z0-9]+(?:[.-][A-Za-z0-9]+)*)?")
                            .matches(version)))
        )
        // Any surface other than these three lowercase values throws.
        require(surface in setOf("phone", "tablet", "tv"))
        return JSONObject()
            .put("schema", 2)
            .put("app", "Fenberix")
            .put("version", version)
            .put("androidSdk", sdk)
            .put("surface", surface)
            .put("deviceModel", model.take(100))
            .put(
                "checks",
                JSONArray().apply {
                    // Each check writes its provider, number, state and route by enum name;
                    // cameraCount is not included.
                    checks.forEach {
                        put(
                            JSONObject()
                                .put("provider", it.provider.name)
                                .put("number", it.number)
                                .put("state", it.state.name)
                                .put("route", it.route.name)
                        )
                    }
                },
            )
            .put(
                "playbackErrors",
                JSONArray().apply {
                    // Only the final 64 events are kept, so an input of 70 events drops the first
                    // 6.
                    events.takeLast(64).forEach {
                        put(JSONObject().put("provider", it.provider.name).put("code", it.code))
                    }
                },
            )
            .put(
                "videoTests",
                JSONArray().apply {
                    videos.takeLast(64).forEach {
                        // Width and height are clamped to 0..32768, and a null errorCode or
                        // failure is written as JSONObject.NULL so the key stays present instead
                        // of being removed by put.
                        put(
                            JSONObject()
                                .put("provider", it.provider.name)
                                .put("number", it.number)
                                .put("state", it.state.name)
                                .put("width", it.width.coerceIn(0, 32_768))
                                .put("height", it.height.coerceIn(0, 32_768))
                                .put("codec", it.codec.name)
                                .put("audio", it.audio.name)
                                .put("errorCode", it.errorCode ?: JSONObject.NULL)
                                .put("failure", it.failure?.name ?: JSONObject.NULL)
                        )
                    }
                },
            )
            .put("lastCrash", crash?.let { JSONObject(it.encode()) } ?: JSONObject.NULL)
            .toString(2)
    }
}
