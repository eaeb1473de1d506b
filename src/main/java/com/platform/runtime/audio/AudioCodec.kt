package com.platform.runtime.audio

/**
 * Audio codec interface for encoding and decoding PCM audio.
 */
interface AudioCodec {
    /**
     * Encode PCM audio samples to compressed format.
     * @param pcmSamples 16-bit signed PCM samples
     * @return Encoded audio bytes
     */
    fun encode(pcmSamples: ShortArray): ByteArray

    /**
     * Decode compressed audio to PCM samples.
     * @param encoded Encoded audio bytes
     * @return 16-bit signed PCM samples
     */
    fun decode(encoded: ByteArray): ShortArray

    /** Frame size in milliseconds */
    val frameSizeMs: Int

    /** Sample rate in Hz */
    val sampleRate: Int

    /** Codec bitrate in kbps */
    val bitrateKbps: Int

    /** Codec name */
    val name: String

    /** Release resources held by the codec */
    fun close()
}
