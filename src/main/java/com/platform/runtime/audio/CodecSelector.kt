/*
 * Picks the audio codec for a device from a codec policy. Policy names are trimmed, lowercased and
 * aliased by normalizePolicyCodecName, and the frame length is clamped to 20 or 40 ms before
 * select branches. A SoundStream request must name a known codec, pass isBlocked and have a
 * factory, or select throws IllegalArgumentException. Opus requests build OpusCodec directly, and
 * any other request uses the fallback name.
 */
package com.platform.runtime.audio

import android.os.Build

object CodecSelector {
    private val knownSoundStreamCodecs = setOf(
        "soundstream_1_5k",
        "soundstream_3k",
        "soundstream_6k"
    )

    private val blockedModels = setOf(
        "redmi note 11"
    )

    internal fun normalizePolicyCodecName(rawCodecName: String): String {
        val normalized = rawCodecName.trim().lowercase()
        // Maps the dotted spelling onto the set's form, e.g. " SoundStream_1.5K " becomes
        // "soundstream_1_5k".
        return if (normalized == "soundstream_1.5k") {
            "soundstream_1_5k"
        } else {
            normalized
        }
    }

    internal fun isKnownSoundStreamCodecName(codecName: String): Boolean {
        return normalizePolicyCodecName(codecName) in knownSoundStreamCodecs
    }

    fun currentDeviceProfile(nnapiAvailable: Boolean): DeviceProfile {
        // Null Build fields become empty strings, so the model check in isBlocked never sees null.
        return DeviceProfile(
            manufacturer = Build.MANUFACTURER ?: "",
            model = Build.MODEL ?: "",
            sdkInt = Build.VERSION.SDK_INT,
            nnapiAvailable = nnapiAvailable
        )
    }

    fun select(
        profile: DeviceProfile,
        policy: CodecPolicy,
        soundStreamFactory: ((String, Int) -> AudioCodec)? = null
    ): AudioCodec {
        val frameSize = normalizeFrameSize(policy.audioFrameMs)
        val requested = normalizePolicyCodecName(policy.audioCodec)
        val fallback = normalizePolicyCodecName(policy.fallbackCodec)

        if (requested.startsWith("soundstream_")) {
            require(requested in knownSoundStreamCodecs) {
                "MSAP codec mismatch reason=unknown_soundstream_codec requested=$requested"
            }
            require(!isBlocked(profile)) {
                "MSAP codec mismatch reason=soundstream_blocked requested=$requested sdk=${profile.sdkInt}"
            }
            requireNotNull(soundStreamFactory) {
                "MSAP codec mismatch reason=soundstream_factory_unavailable requested=$requested"
            }
            return soundStreamFactory(requested, frameSize)
        }

        if (requested == "opus_6k") {
            return OpusCodec(bitrateKbps = 6, frameSizeMs = frameSize)
        }
        if (requested == "opus_8k") {
            return OpusCodec(bitrateKbps = 8, frameSizeMs = frameSize)
        }

        // Only requests that are neither SoundStream nor a known Opus name reach here; any
        // fallback other than opus_8k, SoundStream names included, gives 6 kbps.
        return buildOpusFallback(fallback = fallback, frameSizeMs = frameSize)
    }

    private fun buildOpusFallback(fallback: String, frameSizeMs: Int): AudioCodec {
        return if (fallback == "opus_8k") {
            OpusCodec(bitrateKbps = 8, frameSizeMs = frameSizeMs)
        } else {
            OpusCodec(bitrateKbps = 6, frameSizeMs = frameSizeMs)
        }
    }

    private fun isBlocked(profile: DeviceProfile): Boolean {
        val model = profile.model.trim().lowercase()
        // A device is blocked when its model matches the list, ignoring case and surrounding
        // spaces, or when its SDK level is below 29.
        return model in blockedModels || profile.sdkInt < 29
    }

    private fun normalizeFrameSize(raw: Int): Int {
        return when {
            // e.g. 30 becomes 20 and 60 becomes 40; zero or negative values give 20.
            raw >= 40 -> 40
            else -> 20
        }
    }
}
