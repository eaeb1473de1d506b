/*
 * Derives key material with HKDF over HMAC-SHA256. extract turns the salt and input keying
 * material into a pseudorandom key. expand then chains HMAC blocks keyed by that key until
 * outputLength bytes exist. deriveKey always runs both steps in that order.
 */
package com.platform.runtime.audio

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class HkdfWithSha256 {
    fun deriveKey(
        ikm: ByteArray,
        info: ByteArray,
        outputLength: Int,
        salt: ByteArray = ByteArray(HASH_LENGTH)
    ): ByteArray {
        val prk = extract(salt, ikm)
        return expand(prk, info, outputLength)
    }

    private fun extract(salt: ByteArray, ikm: ByteArray): ByteArray {
        val mac = Mac.getInstance(HMAC_ALGO)
        mac.init(SecretKeySpec(salt, HMAC_ALGO))
        return mac.doFinal(ikm)
    }

    private fun expand(prk: ByteArray, info: ByteArray, outputLength: Int): ByteArray {
        val mac = Mac.getInstance(HMAC_ALGO)
        mac.init(SecretKeySpec(prk, HMAC_ALGO))

        val output = mutableListOf<Byte>()
        var previous = ByteArray(0)
        var counter = 1

        // Each block is the HMAC of the previous block, info and the counter. Blocks are 32 bytes,
        // so an outputLength of 40 takes two rounds, and take drops the surplus.
        while (output.size < outputLength) {
            mac.reset()
            mac.update(previous)
            mac.update(info)
            mac.update(counter.toByteArray())
            previous = mac.doFinal()
            output.addAll(previous.toList())
            counter += 1
        }

        return output.take(outputLength).toByteArray()
    }

    companion object {
        private const val HASH_LENGTH = 32
        private const val HMAC_ALGO = "HmacSHA256"
    }
}

// Single-byte block counter as used by HKDF-Expand.
private fun Int.toByteArray(): ByteArray = byteArrayOf((this and 0xff).toByte())
