package com.platform.runtime.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/**
 * MSAP Control Frame v1 codec for AUD_SYNC(0xA), AUD_SYNC_ACK(0xB),
 * AUD_COMMIT(0xC), AUD_ROTATE_ANNOUNCE(0xD), AUD_READY(0xE), and AUD_ROLLBACK(0xF).
 *
 * Wire format:
 *
 * ```
 * [byte 0] PacketHeader: bit7:4=ctrl_type(0xA..0xF), bit3:0=version(1)
 * [byte 1] field1 (epoch_id for AUD_COMMIT)
 * [byte 2] field2
 * [byte 3] field3
 * [byte 4..N-3] reserved (zero for emit; ignored on parse)
 * [byte N-2..N-1] mac16 (truncated SipHash over MSG_TYPE || [byte 0..N-3] under control_mac_key,
 *                        LE u16)
 * ```
 *
 * MAC input: `MSG_TYPE_AR` (`0x41 0x52` = `"AR"`) for AUD_ROTATE_ANNOUNCE
 * frames (typeNibble=0xD) and `MSG_TYPE_AS` (`0x41 0x53` = `"AS"`) for all other control
 * frame types (0xA..0xC, 0xE, 0xF) — `SipHash(control_mac_key, MSG_TYPE || payload[0..N-3])`.
 * The domain bytes are NOT written into the encoded frame; only the resulting
 * mac16 is on the wire, so an AUD_ROTATE_ANNOUNCE MAC does not verify
 * under the AS domain and vice versa.
 *
 * Min frame size = 6 bytes (header + 3 field bytes + mac16).
 */
object MsapControlFrameCodec {

    /** Control frame type nibble for AUD_SYNC (0xA). */
    const val TYPE_AUD_SYNC: Byte = 0x0A

    /** Control frame type nibble for AUD_SYNC_ACK (0xB). */
    const val TYPE_AUD_SYNC_ACK: Byte = 0x0B

    /**
     * Control frame type nibble for AUD_COMMIT (0xC).
     *
     * Wire layout:
     * `[byte 0] header(typeNibble=0xC)|version(bit3:0)` `[byte 1] epochId`
     * `[byte 2..N-3] zero` `[byte N-2..N-1] mac16`
     *
     * The MAC uses the shared `MSG_TYPE_AS` (`0x41 0x53` = `"AS"`) domain,
     * so a forged AUD_COMMIT cannot pass as an AUD_ROTATE_ANNOUNCE and vice versa.
     */
    const val TYPE_AUD_COMMIT: Byte = 0x0C

    /**
     * Control frame type nibble for AUD_ROTATE_ANNOUNCE (0xD).
     *
     * The MAC uses the **separate** `MSG_TYPE_AR` (`0x41 0x52` = `"AR"`)
     * domain. A forged ROTATE_ANNOUNCE cannot pass the `AR`-type MAC, and a
     * forged AUD_COMMIT cannot pass the `AS`-type MAC.
     */
    const val TYPE_AUD_ROTATE_ANNOUNCE: Byte = 0x0D

    /**
     * Control frame type nibble for AUD_READY (0xE).
     *
     * The MAC uses the shared `MSG_TYPE_AS` (`0x41 0x53` = `"AS"`) domain,
     * so a forged AUD_READY cannot pass as an AUD_ROTATE_ANNOUNCE.
     */
    const val TYPE_AUD_READY: Byte = 0x0E

    /**
     * Control frame type nibble for AUD_ROLLBACK (0xF).
     *
     * The MAC uses the shared `MSG_TYPE_AS` (`0x41 0x53` = `"AS"`) domain,
     * so a forged AUD_ROLLBACK cannot pass as an AUD_ROTATE_ANNOUNCE.
     */
    const val TYPE_AUD_ROLLBACK: Byte = 0x0F

    /** Frame version (bits 3..0 of header byte). */
    const val VERSION: Byte = 0x01

    /** Minimum control frame size: header(1) + fields(3) + mac16(2) = 6 bytes. */
    const val MIN_FRAME_SIZE = 6

    /**
     * In-memory representation of a decoded control frame.
     */
    data class ControlFrame(
        val type: Byte,
        val field1: Byte,
        val field2: Byte,
        val field3: Byte
    )

    /**
     * Encodes a control frame.
     *
     * @param type control frame type nibble (0xA..0xF).
     * @param field1 byte 1 value.
     * @param field2 byte 2 value.
     * @param field3 byte 3 value.
     * @param controlMacKey control MAC key.
     * @param totalFrameSize total encoded size including mac16 (>= MIN_FRAME_SIZE).
     * @return encoded control frame bytes.
     */
    fun encode(
        type: Byte,
        field1: Byte,
        field2: Byte,
        field3: Byte,
        controlMacKey: ByteArray,
        totalFrameSize: Int
    ): ByteArray {
        /**
         * Below six bytes there is no room for the three field bytes plus the two-byte mac16, and
         * payloadEnd would overlap the fields.
         */
        require(totalFrameSize >= MIN_FRAME_SIZE) {
            "totalFrameSize=$totalFrameSize < MIN_FRAME_SIZE=$MIN_FRAME_SIZE"
        }
        val out = ByteArray(totalFrameSize)
        /**
         * Only the low nibble of type is kept, so a value such as 0x1A encodes as 0xA; the high
         * bits are silently dropped rather than rejected.
         */
        out[0] = ((((type.toInt() and 0x0F) shl 4) or (VERSION.toInt() and 0x0F))).toByte()
        /**
         * These size checks always pass because totalFrameSize is at least six here; the fields
         * always land in bytes 1..3.
         */
        if (totalFrameSize > 1) out[1] = field1
        if (totalFrameSize > 2) out[2] = field2
        if (totalFrameSize > 3) out[3] = field3
        // bytes 4..totalFrameSize-3 reserved = 0

        val payloadEnd = totalFrameSize - 2 // excludes mac16
        /**
         * The domain is chosen from the caller's type before masking, so a type whose low nibble
         * is 0xD but whose full value differs would be MACed under AS while the header reads 0xD.
         */
        val domain = macDomainFor(type)
        /**
         * Only bytes 0..payloadEnd-1 go into the MAC; the two mac16 bytes are still zero here and
         * are left out, so the tag never covers itself.
         */
        val macInput = domain + out.copyOf(payloadEnd)
        val mac = SipHash.hash16(controlMacKey, macInput)
        /**
         * mac16 is written little-endian into the last two bytes; tryDecode reads it back with the
         * same order.
         */
        ByteBuffer.wrap(out, payloadEnd, 2).order(ByteOrder.LITTLE_ENDIAN).putShort(mac)
        return out
    }

    /**
     * Encode an AUD_COMMIT frame (typeNibble=0xC).
     *
     * @param epochId       epoch identifier, written to byte 1
     * @param controlMacKey control MAC key
     * @param totalFrameSize total wire size including mac16 (>= MIN_FRAME_SIZE)
     */
    fun encodeCommit(
        epochId: Byte,
        controlMacKey: ByteArray,
        totalFrameSize: Int
    ): ByteArray = encode(
        type = TYPE_AUD_COMMIT,
        field1 = epochId,
        field2 = 0,
        field3 = 0,
        controlMacKey = controlMacKey,
        totalFrameSize = totalFrameSize
    )

    /**
     * Attempts to decode a control frame.
     *
     * @return ControlFrame on success, null on MAC failure or parse error.
     */
    fun tryDecode(frameBytes: ByteArray, controlMacKey: ByteArray): ControlFrame? {
        // Short frames are rejected before any indexing, so the reads of bytes 0..3 and the mac16
        // window below stay in bounds.
        if (frameBytes.size < MIN_FRAME_SIZE) return null

        // Masking with 0xFF first stops sign extension of the byte; for example 0xC1 gives
        // typeNibble 0xC and version 1.
        val typeNibble = ((frameBytes[0].toInt() and 0xFF) shr 4 and 0x0F).toByte()
        val version = (frameBytes[0].toInt() and 0x0F).toByte()
        if (version != VERSION) return null

        // The type is checked before the MAC so the domain lookup only ever sees one of the six
        // defined nibbles.
        if (!isKnownControlType(typeNibble)) return null

        val payloadEnd = frameBytes.size - 2
        val domain = macDomainFor(typeNibble)
        val macInput = domain + frameBytes.copyOf(payloadEnd)
        val expected = SipHash.hash16(controlMacKey, macInput)
        val wireMac = ByteBuffer.wrap(frameBytes, payloadEnd, 2)
            .order(ByteOrder.LITTLE_ENDIAN).short
        // Any single-bit change in the header, fields or reserved bytes changes the expected tag,
        // so the frame is dropped with null rather than an error code.
        if (wireMac != expected) return null

        // The size checks here always pass after the minimum-size check, so the fallback zeros are
        // never used.
        return ControlFrame(
            type = typeNibble,
            field1 = if (frameBytes.size > 1) frameBytes[1] else 0,
            field2 = if (frameBytes.size > 2) frameBytes[2] else 0,
            field3 = if (frameBytes.size > 3) frameBytes[3] else 0
        )
    }

    /**
     * Result of decoding an AUD_COMMIT frame (typeNibble=0xC).
     */
    data class CommitFrame(val epochId: Byte)

    /**
     * Attempts to decode an AUD_COMMIT frame.
     *
     * @return CommitFrame on success, null on MAC failure or parse error.
     */
    fun decodeCommit(
        frameBytes: ByteArray,
        controlMacKey: ByteArray
    ): CommitFrame? {
        val cf = tryDecode(frameBytes, controlMacKey) ?: return null
        /**
         * A frame with a valid MAC but another type is rejected, so a SYNC or READY frame cannot
         * be read as a commit.
         */
        if (cf.type != TYPE_AUD_COMMIT) return null
        return CommitFrame(epochId = cf.field1)
    }

    /**
     * Derives the 16-byte control MAC key from the session key using a domain
     * separation tag (first 16 bytes of SHA-256("MSAP-CTRL-MAC" || sessionKey)).
     */
    fun deriveControlMacKey(sessionKey: ByteArray): ByteArray {
        // The fixed tag in front of the session key keeps this key apart from any other key hashed
        // from the same session key.
        val sha = MessageDigest.getInstance("SHA-256")
        sha.update("MSAP-CTRL-MAC".toByteArray())
        sha.update(sessionKey)
        // Only the first 16 of the 32 SHA-256 bytes are kept, which matches the 16-byte key that
        // SipHash takes.
        return sha.digest().copyOf(16)
    }

    /**
     * All six nibbles 0xA..0xF are accepted, so any header whose high nibble is below 0xA is
     * rejected.
     */
    private fun isKnownControlType(nibble: Byte): Boolean = nibble == TYPE_AUD_SYNC ||
        nibble == TYPE_AUD_SYNC_ACK ||
        nibble == TYPE_AUD_COMMIT ||
        nibble == TYPE_AUD_ROTATE_ANNOUNCE ||
        nibble == TYPE_AUD_READY ||
        nibble == TYPE_AUD_ROLLBACK

    /**
     * Returns the MAC domain byte sequence that **must** be prepended to the
     * control-frame payload before computing / verifying mac16 under
     * `control_mac_key`.
     *
     * - AUD_ROTATE_ANNOUNCE (0xD) → `MSG_TYPE_AR` (`0x41 0x52` = `"AR"`)
     * - every other type → `MSG_TYPE_AS` (`0x41 0x53` = `"AS"`)
     *
     * This domain separation keeps a forged/replayed ROTATE_ANNOUNCE from
     * passing as an AUD_COMMIT (and vice versa) under the same MAC key.
     */
    private fun macDomainFor(type: Byte): ByteArray = when (type) {
        // Only 0xD maps to AR; every other value, including unknown ones, maps to AS.
        TYPE_AUD_ROTATE_ANNOUNCE -> MAC_DOMAIN_AR
        else -> MAC_DOMAIN_AS
    }

    /**
     * These arrays are shared and passed straight to the concatenation; they must never be changed
     * in place, or every later MAC would change.
     */
    private val MAC_DOMAIN_AS = byteArrayOf(0x41, 0x53) // "AS"
    private val MAC_DOMAIN_AR = byteArrayOf(0x41, 0x52) // "AR"
}
