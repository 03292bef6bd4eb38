/*
 * Splits sentences into length-bounded chunks and hands them out one at a time, with at most one
 * request outstanding. Callers run prepare, then issue with a request id, then complete with that
 * same id to move the cursor on. Calling pause drops the pending request without advancing, so the
 * next issue returns the same chunk again.
 */
package com.fenberix.app

/**
 * Tracks which text chunks have been handed to speech and which request is still pending.
 */
internal class ActivitySpeechProgress {
    private var chunks: List<String> = emptyList()
    private var cursor = 0
    private var pendingRequest: Int? = null

    internal val hasRemaining: Boolean
        get() = cursor < chunks.size

    internal fun prepare(sentences: List<String>, maxLength: Int) {
        // At least 2 so that backing off one char for a surrogate pair still leaves a non-empty
        // chunk and the loop always advances.
        require(maxLength >= 2)
        reset()
        chunks = sentences.filter(String::isNotBlank).flatMap { sentence ->
            buildList {
                var start = 0
                while (start < sentence.length) {
                    var end = minOf(start + maxLength, sentence.length)
                    // Ends the chunk before a high surrogate so a surrogate pair is never split
                    // across chunks.
                    if (end < sentence.length &&
                        sentence[end - 1].isHighSurrogate() &&
                        sentence[end].isLowSurrogate()
                    ) {
                        end -= 1
                    }
                    // Example: maxLength 10 on "hello wonderful" searches indices 9 down to 5,
                    // finds the space at 5 and emits "hello ".
                    if (end < sentence.length) {
                        // Prefer breaking after whitespace within the second half of the chunk.
                        (end - 1 downTo (start + (end - start) / 2))
                            .firstOrNull { index -> sentence[index].isWhitespace() }
                            ?.let { index -> end = index + 1 }
                    }
                    add(sentence.substring(start, end))
                    start = end
                }
            }
        }
    }

    internal fun issue(requestId: Int): String? {
        // Returns null while a request is outstanding, so a second issue cannot skip ahead of an
        // unconfirmed chunk.
        if (!hasRemaining || pendingRequest != null) return null
        pendingRequest = requestId
        return chunks[cursor]
    }

    internal fun complete(requestId: Int): Completion {
        // A stale or unknown id, or a completion after the last chunk, leaves the cursor
        // unchanged.
        if (pendingRequest != requestId || !hasRemaining) return Completion.Ignored
        pendingRequest = null
        cursor += 1
        return if (hasRemaining) Completion.Next else Completion.Finished
    }

    internal fun pause() {
        pendingRequest = null
    }

    internal fun reset() {
        chunks = emptyList()
        cursor = 0
        pendingRequest = null
    }

    internal enum class Completion { Ignored, Next, Finished }
}
