package com.fenberix.app

internal object TvStreamPolicy {
    /** Builds an ffmpeg source that transcodes the named stream to H.264 at 1920 px width.
     * Only plain stream names are accepted. */
    fun compatibleSource(stream: String): String {
        // Restricting names to these characters keeps a name from adding its own '#' options or
        // other separators to the ffmpeg source string.
        require(stream.matches(Regex("[A-Za-z0-9_.-]+"))) { "Unsupported live stream name" }
        return "ffmpeg:" + stream + "#video=h264#width=1920"
    }

    /** Picks the camera's main-quality stream: a non-secondary stream named as primary,
     * then a registered main variant, then any non-secondary stream, then the first
     * stream, and finally the camera name itself. */
    fun select(camera: String, streams: Map<String, String>, registered: Set<String> = emptySet()): String {
        // Streams with blank URLs are never chosen; a camera with none falls back to its own name.
        val usable = streams.filterValues { it.isNotBlank() }
        // Matches only whole tokens between non-alphanumerics, so "sub" hits "front_sub" but not
        // "subway".
        val secondary = Regex("(^|[^a-z0-9])(sub|low|detect|sd|mobile|grid)([^a-z0-9]|$)")
        val primary = Regex("(^|[^a-z0-9])(main|high|hd|uhd|4k|primary)([^a-z0-9]|$)")
        // The first pass checks key and value for both secondary and primary tokens. In the
        // second pass, "front_sub" is rewritten to "front_main" and is used
        // only if it is registered.
        return usable.entries.firstOrNull { (k, v) ->
            !(k + " " + v).lowercase().contains(secondary) &&
                (k + " " + v).lowercase().contains(primary)
        }?.value ?: listOf(camera + "_main")
            .plus(
                usable.values.map { it.replace(Regex("(?i)([_-])(sub|low|detect|sd|mobile|grid)$"), "$1main") }
                    .filter { primary.containsMatchIn(it.lowercase()) },
            )
            .firstOrNull { it in registered } ?: usable.entries.firstOrNull { (k, v) ->
            !secondary.containsMatchIn((k + " " + v).lowercase())
        }?.value ?: usable.values.firstOrNull() ?: camera
    }
}
