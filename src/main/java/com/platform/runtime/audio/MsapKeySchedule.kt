/*
 * Turns shared master key material into per-direction keys for audio packets and produces the
 * per-packet keystream. deriveKeys maps the local role and the TX/RX direction to a wire direction
 * label. It packs that label with rotation id, stream token and key phase into a 4-byte context,
 * expands the context through HKDF-SHA256 into a 32-byte session key, then hashes that key into
 * two 16-byte MAC keys. deriveKeystream later takes the session key and a packet index to make the
 * bytes XORed over a payload.
 */
package com.platform.runtime.audio

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class MsapKeySchedule(
    private val localRole: MsapCallRole,
    private val hkdf: HkdfWithSha256 = HkdfWithSha256(),
) {
    /**
     * Both peers get the same keys for one stream only because the label comes from the role: the
     * caller's TX and the callee's RX both map to CALLER_TO_CALLEE, so one side's send keys equal
     * the other side's receive keys.
     */
    fun deriveKeys(
        masterKeyMaterial: ByteArray,
        rotationId: Byte,
        streamToken: Byte,
        keyPhase: Byte,
        direction: Direction,
    ): MsapDerivedKeys {
        require(masterKeyMaterial.isNotEmpty()) { "masterKeyMaterial must not be empty" }
        val contextInfo = deriveContextInfo(rotationId, streamToken, keyPhase, direction)
        val sessionKey32 = hkdf.deriveKey(
            ikm = masterKeyMaterial,
            info = INFO_PREFIX + contextInfo,
            outputLength = 32,
            salt = ByteArray(32),
        )
        // The two MAC keys differ by label and by order: media hashes the session key followed by
        // "MAC", control hashes "MSAP-CTRL-MAC" followed by the session key, and each keeps the
        // first 16 of the 32 digest bytes.
        val authKeyMedia16 = sha256(sessionKey32 + MEDIA_MAC_LABEL).copyOf(16)
        val authKeyCtrl16 = sha256(CTRL_MAC_LABEL + sessionKey32).copyOf(16)
        return MsapDerivedKeys(
            sessionKey = sessionKey32,
            authKeyMedia = authKeyMedia16,
            authKeyCtrl = authKeyCtrl16,
        )
    }

    /**
     * Runs the same derivation as deriveKeys but takes the wire label directly instead of a
     * Direction, so the label must already be 0x00 or 0x01.
     */
    fun deriveKeysForDirectionLabel(
        masterKeyMaterial: ByteArray,
        rotationId: Byte,
        streamToken: Byte,
        keyPhase: Byte,
        directionLabel: Byte,
    ): MsapDerivedKeys {
        require(masterKeyMaterial.isNotEmpty()) { "masterKeyMaterial must not be empty" }
        val contextInfo = deriveContextInfo(rotationId, streamToken, keyPhase, directionLabel)
        val sessionKey32 = hkdf.deriveKey(
            ikm = masterKeyMaterial,
            info = INFO_PREFIX + contextInfo,
            outputLength = 32,
            salt = ByteArray(32),
        )
        val authKeyMedia16 = sha256(sessionKey32 + MEDIA_MAC_LABEL).copyOf(16)
        val authKeyCtrl16 = sha256(CTRL_MAC_LABEL + sessionKey32).copyOf(16)
        return MsapDerivedKeys(
            sessionKey = sessionKey32,
            authKeyMedia = authKeyMedia16,
            authKeyCtrl = authKeyCtrl16,
        )
    }

    fun deriveContextInfo(
        rotationId: Byte,
        streamToken: Byte,
        keyPhase: Byte,
        direction: Direction,
    ): ByteArray = deriveContextInfo(
        rotationId = rotationId,
        streamToken = streamToken,
        keyPhase = keyPhase,
        directionLabel = deriveDirectionLabel(direction),
    )

    fun deriveContextInfo(
        rotationId: Byte,
        streamToken: Byte,
        keyPhase: Byte,
        directionLabel: Byte,
    ): ByteArray {
        require(keyPhase == 0.toByte() || keyPhase == 1.toByte()) { "keyPhase must be 0 or 1" }
        require(directionLabel == CALLER_TO_CALLEE || directionLabel == CALLEE_TO_CALLER) {
            "directionLabel must be 0x00 or 0x01"
        }
        // This byte order becomes part of the HKDF info, so both ends must build it the same way:
        // rotationId, streamToken, keyPhase, then the label.
        return byteArrayOf(rotationId, streamToken, keyPhase, directionLabel)
    }

    fun deriveDirectionLabel(direction: Direction): Byte {
        // Example: a CALLEE sending (TX) gets 0x01, and a CALLER receiving (RX) also gets 0x01, so
        // both derive the same key for that flow.
        return when (localRole) {
            MsapCallRole.CALLER -> if (direction == Direction.TX) CALLER_TO_CALLEE else CALLEE_TO_CALLER
            MsapCallRole.CALLEE -> if (direction == Direction.TX) CALLEE_TO_CALLER else CALLER_TO_CALLEE
        }
    }

    fun deriveKeystream(
        sessionKey: ByteArray,
        packetIndex: Long,
        outputLength: Int = 32,
    ): ByteArray {
        require(sessionKey.size == 32) { "sessionKey must be 32 bytes" }
        // HMAC-SHA256 yields 32 bytes, so longer lengths are refused rather than zero-padded by
        // copyOf.
        require(outputLength in 0..32) { "outputLength must be in [0, 32]" }
        val mac = Mac.getInstance(HMAC_SHA_256)
        mac.init(SecretKeySpec(sessionKey, HMAC_SHA_256))
        // The index is encoded as 4 little-endian bytes; that helper rejects negative values and
        // values above 0xFFFFFFFF.
        val output = mac.doFinal(MsapPacketIndex.packetIndexToLittleEndian(packetIndex))
        return output.copyOf(outputLength)
    }

    private fun sha256(data: ByteArray): ByteArray {
        return MessageDigest.getInstance(SHA_256).digest(data)
    }

    companion object {
        const val CALLER_TO_CALLEE: Byte = 0x00
        const val CALLEE_TO_CALLER: Byte = 0x01

        private const val SHA_256 = "SHA-256"
        private const val HMAC_SHA_256 = "HmacSHA256"
        private val INFO_PREFIX = "msap-v1".toByteArray(Charsets.UTF_8)
        private val MEDIA_MAC_LABEL = "MAC".toByteArray(Charsets.UTF_8)
        private val CTRL_MAC_LABEL = "MSAP-CTRL-MAC".toByteArray(Charsets.UTF_8)
    }
}
