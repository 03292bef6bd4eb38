/*
 * Codec categories recorded for a diagnostic video playback test.
 */
package com.fenberix.app

enum class DiagnosticCodec {
    Unknown,
    H264,
    H265,
    VP8,
    VP9,
    AV1,
    Jpeg,
    Other,
}
