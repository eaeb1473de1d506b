/*
 * Normalizes a mode string, trimmed and lowercased, to one of three modes, then maps that mode to
 * the name of a runtime codec.
 */
package com.platform.devicesync.audio

object MsapCodecMode {
    private const val DEFAULT_MODE = "3k"

    fun normalize(raw: String?): String {
        return when (raw?.trim()?.lowercase()) {
            "1.5k" -> "1.5k"
            "6k" -> "6k"
            "3k" -> DEFAULT_MODE
            else -> DEFAULT_MODE
        }
    }

    /**
     * The default mode, which also covers null, blank or unknown input, returns fallbackCodec
     * trimmed, or soundstream_3k when that is blank.
     */
    fun toRuntimeCodec(mode: String?, fallbackCodec: String): String =
        when (normalize(mode)) {
            "1.5k" -> "soundstream_1_5k"
            "6k" -> "soundstream_6k"
            else -> fallbackCodec.trim().ifBlank { "soundstream_3k" }
        }
}
