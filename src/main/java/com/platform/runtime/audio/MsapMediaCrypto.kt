/*
 * Scrambles media payloads, then computes and compares their 2-byte MACs. scramble XORs the
 * payload with an HMAC-SHA256 keystream keyed by the session key over the 4-byte packet index, so
 * the same call both scrambles and unscrambles. computeMac16 hashes the layout built by
 * MsapMediaFrameV2.macInput with the media auth key.
 */
package com.platform.runtime.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object MsapMediaCrypto {
    fun scramble(
        sessionKey: ByteArray,
        packetIndexLe32: ByteArray,
        payload: ByteArray,
    ): ByteArray {
        // Returns before any key or index check, so an empty payload never throws.
        if (payload.isEmpty()) {
            return ByteArray(0)
        }
        // Payloads longer than 32 bytes fail the length check in deriveKeystream, since one HMAC
        // digest is the whole keystream.
        val keystream = deriveKeystream(sessionKey, packetIndexLe32, payload.size)
        return xor(payload, keystream)
    }

    fun computeMac16(
        authKeyMedia: ByteArray,
        streamToken: Byte,
        keyPhase: Byte,
        packetIndexLe32: ByteArray,
        frameWithoutMac: ByteArray,
    ): ByteArray {
        val macInput = MsapMediaFrameV2.macInput(
            streamToken = streamToken,
            keyPhase = keyPhase,
            packetIndexLe32 = packetIndexLe32,
            frameWithoutMac = frameWithoutMac,
        )
        val mac16 = SipHash.hash16(authKeyMedia, macInput)
        // The 16-bit value is written little-endian: 0x1234 becomes bytes 0x34, 0x12.
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(mac16).array()
    }

    /**
     * Unequal lengths return at once; otherwise every byte pair is visited and the differences are
     * ORed, so the loop does not stop at the first mismatch.
     */
    fun constantTimeEquals(expected: ByteArray, actual: ByteArray): Boolean {
        if (expected.size != actual.size) {
            return false
        }
        var acc = 0
        for (i in expected.indices) {
            acc = acc or (expected[i].toInt() xor actual[i].toInt())
        }
        return acc == 0
    }

    private fun deriveKeystream(
        sessionKey32: ByteArray,
        packetIndexLe32: ByteArray,
        outputLength: Int,
    ): ByteArray {
        require(sessionKey32.size == 32) { "sessionKey must be 32 bytes" }
        require(packetIndexLe32.size == MsapMediaFrameV2.PACKET_INDEX_SIZE_BYTES) {
            "packetIndexLe32 must be 4 bytes"
        }
        require(outputLength in 0..32) { "outputLength must be in [0, 32]" }

        val mac = Mac.getInstance(HMAC_SHA_256)
        mac.init(SecretKeySpec(sessionKey32, HMAC_SHA_256))
        val digest = mac.doFinal(packetIndexLe32)
        return digest.copyOf(outputLength)
    }

    private fun xor(left: ByteArray, right: ByteArray): ByteArray {
        require(left.size == right.size) { "left and right must have equal size" }
        return ByteArray(left.size) { idx -> (left[idx].toInt() xor right[idx].toInt()).toByte() }
    }

    private const val HMAC_SHA_256 = "HmacSHA256"
}
