package com.fenberix.app

import org.json.JSONArray

object CameraArrangement {
    // Identity key: JSON array of the source, the server without trailing slashes and the camera id.
    fun key(source: String, server: String, id: String) =
        JSONArray(listOf(source, server.trimEnd('/'), id)).toString()

    /**
     * Saved keys still available keep their saved order, and new keys follow. For example,
     * available [a,b,c] and saved [c,x,a] give [c,a,b].
     */
    fun ordered(available: List<String>, saved: List<String>): List<String> =
        (saved.filter { it in available } + available).distinct()

    fun move(order: List<String>, moving: String, target: String, after: Boolean): List<String> {
        if (moving == target || moving !in order || target !in order) return order
        return order.toMutableList().also {
            it.remove(moving)
            // The target index is read after the removal, so moving lands right beside the target.
            it.add(it.indexOf(target) + if (after) 1 else 0, moving)
        }
    }
}
