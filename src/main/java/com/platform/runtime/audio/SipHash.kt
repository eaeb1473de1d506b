package com.platform.runtime.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * SipHash implementation for MAC verification.
 *
 * Uses 128-bit key, produces 16-bit, 32-bit, or 64-bit tags.
 */
object SipHash {

    /**
     * Compute SipHash-2-4 (2 compression rounds, 4 finalization rounds)
     *
     * @param key 128-bit (16 byte) key
     * @param data Input data
     * @return 64-bit hash tag
     */
    fun hash64(key: ByteArray, data: ByteArray): Long {
        // The key is read as two little-endian 64-bit halves: v0 and v2 mix in the first, v1 and
        // v3 the second.
        require(key.size == 16) { "SipHash key must be exactly 16 bytes" }

        // Initialize state with key
        var v0 = 0x736f6d6570736575L xor ByteBuffer.wrap(key, 0, 8).order(ByteOrder.LITTLE_ENDIAN).long
        var v1 = 0x646f72616e646f6dL xor ByteBuffer.wrap(key, 8, 8).order(ByteOrder.LITTLE_ENDIAN).long
        var v2 = 0x6c7967656e657261L xor ByteBuffer.wrap(key, 0, 8).order(ByteOrder.LITTLE_ENDIAN).long
        var v3 = 0x7465646279746573L xor ByteBuffer.wrap(key, 8, 8).order(ByteOrder.LITTLE_ENDIAN).long

        val length = data.size
        var offset = 0

        // Process 8-byte chunks
        for (i in 0 until length / 8) {
            // Each full 8-byte block is xored into v3, put through two rounds, then xored into v0.
            val block = ByteBuffer.wrap(data, offset, 8).order(ByteOrder.LITTLE_ENDIAN).long
            v3 = v3 xor block
            var rounds = sipRound(v0, v1, v2, v3)
            rounds = sipRound(rounds[0], rounds[1], rounds[2], rounds[3])
            v0 = rounds[0].xor(block)
            v1 = rounds[1]
            v2 = rounds[2]
            v3 = rounds[3]
            offset += 8
        }

        // Process remaining bytes (less than 8)
        var remaining = 0L
        // Leftover bytes fill the low end of the last block and its top byte holds length mod 256.
        // An 11-byte frame MAC input gives one full block, three leftover bytes and 0x0B on top.
        for (i in 0 until length % 8) {
            remaining = remaining or ((data[offset + i].toLong() and 0xFF) shl (i * 8))
        }
        // Add length byte to final block
        remaining = remaining or ((length.toLong() and 0xFF) shl 56)

        v3 = v3 xor remaining
        var finalRounds = sipRound(v0, v1, v2, v3)
        finalRounds = sipRound(finalRounds[0], finalRounds[1], finalRounds[2], finalRounds[3])
        v0 = finalRounds[0].xor(remaining)
        v1 = finalRounds[1]
        v2 = finalRounds[2]
        v3 = finalRounds[3]

        // Finalization (4 rounds)
        v2 = v2 xor 0xFF
        // Finalization runs four rounds after 0xFF is xored into v2.
        for (i in 0 until 4) {
            val rounds = sipRound(v0, v1, v2, v3)
            v0 = rounds[0]
            v1 = rounds[1]
            v2 = rounds[2]
            v3 = rounds[3]
        }

        return (v0 xor v1) xor (v2 xor v3)
    }

    /**
     * Truncate to 32-bit
     */
    fun hash32(key: ByteArray, data: ByteArray): Int {
        return (hash64(key, data) and 0xFFFFFFFFL).toInt()
    }

    /**
     * Truncate to 16-bit (for audio frame MAC)
     */
    fun hash16(key: ByteArray, data: ByteArray): Short {
        // Keeps only the low 16 bits of the 64-bit tag.
        return (hash64(key, data) and 0xFFFFL).toShort()
    }

    private fun sipRound(v0: Long, v1: Long, v2: Long, v3: Long): LongArray {
        var a = v0 + v1
        var c = v2 + v3
        var b = rotateLeft(v1, 13) xor a
        var d = rotateLeft(v3, 16) xor c
        a = rotateLeft(a, 32)
        c = c + b
        a = a + d
        b = rotateLeft(b, 17) xor c
        d = rotateLeft(d, 21) xor a
        c = rotateLeft(c, 32)
        return longArrayOf(a, b, c, d)
    }

    private fun rotateLeft(value: Long, bits: Int): Long {
        // bits must be 1..63; the callers here pass 13, 16, 17, 21 and 32.
        return (value shl bits) or (value ushr (64 - bits))
    }
}
