/*
 * Checks a received frame's 16-bit tag over epoch id, sequence and scrambled audio, and
 * descrambles the audio only if the tag matches. A frame is audioFrameSize scrambled bytes
 * followed by a 2-byte little-endian tag. Input of the wrong length throws, and a failed check
 * returns null.
 */
package com.platform.runtime.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

/**
 * Optimized frame decoder for receiving end
 *
 * Verifies MAC tag and decodes audio frames.
 * Returns null if verification fails.
 */
class OptimizedFrameDecoder(
    private val scrambler: AudioScrambler,
    private val audioFrameSize: Int = DEFAULT_AUDIO_FRAME_SIZE
) {

    companion object {
        const val DEFAULT_AUDIO_FRAME_SIZE = 8
        const val MAC_SIZE = 2
    }

    private fun frameSize(): Int = audioFrameSize + MAC_SIZE

    data class DecodedFrame(val audioData: ByteArray, val sequence: Int)

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun decode(frameBytes: ByteArray, sequence: Int, epochId: Byte): DecodedFrame? {
        require(frameBytes.size == frameSize()) {
            "Frame size mismatch: ${frameBytes.size} bytes (expected ${frameSize()})"
        }

        val scrambledAudio = frameBytes.copyOfRange(0, audioFrameSize)
        /**
         * The last two bytes are read little-endian, so 0x34 then 0x12 gives 0x1234.
         */
        val macTag = ByteBuffer.wrap(frameBytes.copyOfRange(audioFrameSize, frameBytes.size))
            .order(ByteOrder.LITTLE_ENDIAN).short

        /**
         * The tag input is epoch id, then the sequence cut to 16 bits (70000 becomes 4464), then
         * the scrambled audio.
         */
        val macInput = ByteBuffer.allocate(audioFrameSize + 3)
            .order(ByteOrder.LITTLE_ENDIAN)
            .put(epochId)
            .putShort((sequence and 0xFFFF).toShort())
            .put(scrambledAudio)
            .array()

        if (!scrambler.verifyMAC16(macInput, macTag)) {
            return null  // Tampered or corrupt
        }

        /**
         * This runs only after the check passes, using the full sequence.
         */
        val audioData = scrambler.descramble(scrambledAudio, sequence)
        return DecodedFrame(audioData, sequence)
    }
}
