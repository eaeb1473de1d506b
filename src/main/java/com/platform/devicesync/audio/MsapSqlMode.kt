package com.platform.devicesync.audio

/** Noise-reduction mode of MSAP calls: off, soft, balanced or aggressive. */
object MsapSqlMode {
    private const val DEFAULT_MODE = "aggressive"

    fun normalize(raw: String?): String {
        return when (val mode = raw?.trim()?.lowercase()) {
            "off", "soft", "balanced", "aggressive" -> mode
            else -> DEFAULT_MODE
        }
    }
}
