package com.platform.runtime.audio

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

/**
 * Audio Scrambler Interface for lightweight voice privacy.
 *
 * - Frame-level scrambling keyed by frame sequence number
 * - 16-bit MAC for integrity
 */
interface AudioScrambler {
    /**
     * Scramble audio data using session key.
     *
     * @param plainAudio Raw audio bytes
     * @param frameSeq Frame sequence number (used as nonce component)
     * @return Scrambled audio bytes
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun scramble(plainAudio: ByteArray, frameSeq: Int): ByteArray

    /**
     * Descramble audio data using session key.
     *
     * @param scrambledAudio Scrambled audio bytes
     * @param frameSeq Frame sequence number
     * @return Plain audio bytes
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun descramble(scrambledAudio: ByteArray, frameSeq: Int): ByteArray

    /**
     * Compute 16-bit MAC for frame integrity verification.
     *
     * @param frame The frame data to authenticate
     * @return 16-bit MAC as Short
     */
    fun computeMAC16(frame: ByteArray): Short

    /**
     * Verify 16-bit MAC.
     *
     * @param frame The frame data
     * @param expectedMAC The MAC to verify against
     * @return True if MAC is valid
     */
    fun verifyMAC16(frame: ByteArray, expectedMAC: Short): Boolean
}
