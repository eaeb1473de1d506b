package com.platform.runtime.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

/**
 * Optimized frame encoder for transmitting end
 *
 * Combines: Opus audio + Scramble + MAC tag
 * Result: 8 bytes audio + 2 bytes MAC = 10 bytes total (20ms @ 4kbps)
 */
class OptimizedFrameEncoder(
    private val scrambler: AudioScrambler,
    private val audioFrameSize: Int = DEFAULT_AUDIO_FRAME_SIZE
) {

    companion object {
        const val DEFAULT_AUDIO_FRAME_SIZE = 8
        const val MAC_SIZE = 2
    }

    /**
     * Encode audio frame: scramble + add MAC tag
     *
     * @param audioData Opus-encoded audio (must be audioFrameSize bytes)
     * @param sequence Frame sequence number (for counter)
     * @param epochId Current key epoch ID
     * @return Frame bytes ready for transmission (audioFrameSize + MAC_SIZE bytes)
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun encode(audioData: ByteArray, sequence: Int, epochId: Byte): ByteArray {
        require(audioData.size == audioFrameSize) {
            "Audio data must be exactly $audioFrameSize bytes"
        }
        require(sequence >= 0) {
            "Sequence must be non-negative"
        }

        // The MAC covers the scrambled bytes, not the plain audio, so the decoder can check a
        // frame before descrambling it.
        val scrambledAudio = scrambler.scramble(audioData, sequence)
        val macInput = buildMacInput(sequence, epochId, scrambledAudio)
        val mac16 = scrambler.computeMAC16(macInput)

        val macBytes = ByteBuffer.allocate(MAC_SIZE)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putShort(mac16)
            .array()

        // Layout: scrambled audio in the first audioFrameSize bytes, then the 16-bit tag
        // little-endian, matching how the decoder splits the frame.
        return ByteArray(audioFrameSize + MAC_SIZE).apply {
            System.arraycopy(scrambledAudio, 0, this, 0, audioFrameSize)
            System.arraycopy(macBytes, 0, this, audioFrameSize, MAC_SIZE)
        }
    }

    /**
     * Only the low 16 bits of the sequence enter the MAC input, so sequences 65536 apart give the
     * same input for the same epoch and audio.
     */
    private fun buildMacInput(sequence: Int, epochId: Byte, scrambledAudio: ByteArray): ByteArray {
        val seqBytes = ByteBuffer.allocate(2)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putShort((sequence and 0xFFFF).toShort())
            .array()

        return ByteBuffer.allocate(scrambledAudio.size + 3)
            .order(ByteOrder.LITTLE_ENDIAN)
            .put(epochId)
            .put(seqBytes)
            .put(scrambledAudio)
            .array()
    }
}
