/*
 * Defines a single transport mode, and fromString returns MSAP_OPTIMIZED for any input string.
 */
package com.platform.runtime.audio

enum class AudioTransportMode {
    MSAP_OPTIMIZED;

    companion object {
        fun fromString(value: String): AudioTransportMode {
            return MSAP_OPTIMIZED
        }
    }
}
