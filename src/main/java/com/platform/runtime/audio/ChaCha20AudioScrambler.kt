/*
 * Masks audio frames by XORing them with a per-frame keystream made from HMAC-SHA256, keyed with
 * the 32-byte session key and the frame sequence number. It tags frames with SipHash.hash16 under
 * a subkey derived once at construction. Scramble and descramble are the same operation, so both
 * ends must use the same key and sequence number for a frame. Each keystream call builds its own
 * Mac instance, so calls share no mutable state beyond the fixed keys.
 */
package com.platform.runtime.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Arrays

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Audio scrambler that XORs frames with a keystream.
 *
 * The keystream is HMAC-SHA256(sessionKey, frameSeq as little-endian int).
 */
class ChaCha20AudioScrambler(private val sessionKey: ByteArray) : AudioScrambler {
    /**
     * Derived once from the session key in init and used only by computeMAC16, never for the
     * keystream.
     */
    private val macKey: ByteArray

    companion object {
        /**
         * Factory method to create scrambler with a freshly generated random session key.
         */
        @Throws(NoSuchAlgorithmException::class)
        fun createWithRandomKey(): ChaCha20AudioScrambler {
            val random = SecureRandom()
            val key = ByteArray(32)
            random.nextBytes(key)
            return ChaCha20AudioScrambler(key)
        }
    }

    init {
        require(sessionKey.size == 32) { "Session key must be 32 bytes for ChaCha20" }
        macKey = deriveSubkey(sessionKey, "MAC")
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    override fun scramble(plainAudio: ByteArray, frameSeq: Int): ByteArray {
        val keystream = generateKeystream(frameSeq, plainAudio.size)
        return xor(plainAudio, keystream)
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    override fun descramble(scrambledAudio: ByteArray, frameSeq: Int): ByteArray {
        // XOR-based scrambling is symmetric
        return scramble(scrambledAudio, frameSeq)
    }

    override fun computeMAC16(frame: ByteArray): Short {
        // Use SipHash for 16-bit MAC
        return SipHash.hash16(macKey, frame)
    }

    override fun verifyMAC16(frame: ByteArray, expectedMAC: Short): Boolean {
        return computeMAC16(frame) == expectedMAC
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    private fun generateKeystream(frameSeq: Int, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(sessionKey, "HmacSHA256"))

        // The frame number is encoded as four little-endian bytes, so frameSeq 1 becomes 01 00 00
        // 00.
        val seqBytes = ByteArray(4)
        ByteBuffer.wrap(seqBytes)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(frameSeq)
        mac.update(seqBytes)

        val output = mac.doFinal()

        // Extend with further HMAC blocks over (frameSeq, block index) when one block is too short
        val result = if (length <= output.size) {
            // Frames of up to 32 bytes use a prefix of the first HMAC block.
            output.copyOf(length)
        } else {
            var stream = output
            var block = 1
            // doFinal resets the Mac, so each extra block hashes only the sequence bytes and the
            // block index. For a 100-byte frame, blocks 1 to 3 bring the stream to 128 bytes,
            // which is then cut to 100.
            while (stream.size < length) {
                mac.update(seqBytes)
                mac.update(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(block++).array())
                stream += mac.doFinal()
            }
            stream.copyOf(length)
        }

        return result
    }

    private fun xor(a: ByteArray, b: ByteArray): ByteArray {
        // From scramble this always holds, because the keystream is generated at the input's
        // length.
        require(a.size == b.size) { "Arrays must be same length for XOR" }
        return ByteArray(a.size) { i ->
            (a[i].toInt() xor b[i].toInt()).toByte()
        }
    }

    @Throws(NoSuchAlgorithmException::class)
    private fun deriveSubkey(masterKey: ByteArray, info: String): ByteArray {
        // SHA-256 over key and info, truncated to 16 bytes
        val infoBytes = info.toByteArray(Charsets.UTF_8)
        val input = masterKey + infoBytes
        val md = MessageDigest.getInstance("SHA-256")
        return Arrays.copyOf(md.digest(input), 16)
    }
}
