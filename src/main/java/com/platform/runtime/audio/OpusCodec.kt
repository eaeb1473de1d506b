package com.platform.runtime.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Opus audio codec wrapper for optimized platform.
 *
 * Currently passes audio through as raw little-endian PCM16 without compression.
 */
class OpusCodec(
    override val bitrateKbps: Int = 6,
    override val frameSizeMs: Int = 20,
    override val sampleRate: Int = 16000
) : AudioCodec {

    /**
     * Any bitrate at or below 6 is named opus_6k, anything above opus_8k.
     */
    override val name: String = if (bitrateKbps <= 6) "opus_6k" else "opus_8k"

    /**
     * Two bytes per sample: 20 ms at 16000 Hz is 320 samples, so 640 bytes.
     */
    override fun encode(pcmSamples: ShortArray): ByteArray {
        val buffer = ByteBuffer.allocate(pcmSamples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (sample in pcmSamples) {
            buffer.putShort(sample)
        }
        return buffer.array()
    }

    override fun decode(encoded: ByteArray): ShortArray {
        if (encoded.isEmpty()) return ShortArray(0)

        // An odd trailing byte is dropped by the integer division.
        val pcm = ShortArray(encoded.size / 2)
        val buffer = ByteBuffer.wrap(encoded).order(ByteOrder.LITTLE_ENDIAN)
        for (i in pcm.indices) {
            pcm[i] = buffer.short
        }
        return pcm
    }

    override fun close() {
        // No native resources to release
    }
}
