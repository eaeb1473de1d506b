package com.platform.runtime.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * MSAP Control Frame v2 codec.
 *
 * Layout:
 *
 * ```
 * byte 0   : PacketHeader
 *              bit7    = 1                # control frame
 *              bit3..0 = ctrl_type wire value
 * byte 1   : rotation_id
 * byte 2   : to_token
 * byte 3   : reserved               # MUST equal 0
 * byte 4..N-3 : reserved            # Sender writes zero
 * byte N-2..N-1 : mac16             # LE u16, truncated SipHash
 * ```
 *
 * MAC domain:
 *  - AUD_ROTATE_ANNOUNCE     → `MSG_TYPE_AR = 0x41 0x52` = `"AR"`
 *  - every other ctrl_type   → `MSG_TYPE_AS = 0x41 0x53` = `"AS"`
 *
 * MAC input:
 *  `MSG_TYPE || encoded_control_frame[0..payload_end)`
 *  where `payload_end = total_frame_size - 2` (excludes the trailing mac16
 *  field). All bytes from byte 0 through byte `payload_end - 1` (inclusive
 *  of header, body and reserved bytes) are MAC-covered.
 *
 * Key:
 *  The caller passes a 16-byte `authKeyCtrl`. This codec **does not derive**
 *  the key itself.
 */
object MsapControlFrameV2Codec {

    /** Minimum control frame size: header(1) + rotationId(1) + toToken(1) + reserved(1) + mac16(2) = 7 bytes. */
    const val MIN_FRAME_SIZE = 7

    /** mac16 byte width on wire (truncated SipHash, LE u16). */
    const val MAC_SIZE_BYTES = 2

    /**
     * Encode a control frame into wire bytes.
     *
     * @param frame        decoded frame fields.
     * @param authKeyCtrl  control MAC key (16 bytes).
     * @param totalFrameSize total encoded size including header/body/reserved/mac16
     *                     (must be >= [MIN_FRAME_SIZE]).
     * @return encoded control frame bytes (length == totalFrameSize).
     */
    fun encode(
        frame: MsapControlFrameV2,
        authKeyCtrl: ByteArray,
        totalFrameSize: Int
    ): ByteArray {
        // Seven bytes gives the header, rotation id, token, reserved byte 3 and the two-byte
        // mac16, so out[3] below is always in range.
        require(totalFrameSize >= MIN_FRAME_SIZE) {
            "totalFrameSize=$totalFrameSize < MIN_FRAME_SIZE=$MIN_FRAME_SIZE"
        }
        // Encode and decode both demand exactly 16 bytes, so a key of the wrong length fails
        // loudly instead of producing a tag the peer can't match.
        require(authKeyCtrl.size == 16) {
            "authKeyCtrl must be 16 bytes"
        }

        val out = ByteArray(totalFrameSize)
        // For example, with totalFrameSize 10 bytes 0..7 are covered and bytes 8..9 hold the
        // mac16.
        val payloadEnd = totalFrameSize - MAC_SIZE_BYTES // bytes [0, payloadEnd) are MAC-covered

        // byte 0 : PacketHeader (control frame)
        out[0] = buildHeader(frame.ctrlType)
        // byte 1 : rotation id
        out[1] = frame.rotationId
        // byte 2 : to token
        out[2] = frame.toToken
        // byte 3 : reserved (must be 0)
        out[3] = 0
        // byte 4..payloadEnd-1 : reserved (already zero from ByteArray init)

        val macInput = macDomainFor(frame.ctrlType) + out.copyOf(payloadEnd)
        // The mac16 slots are still zero in out, but only the copy up to payloadEnd is hashed, so
        // they never affect the tag.
        val mac = SipHash.hash16(authKeyCtrl, macInput)
        ByteBuffer.wrap(out, payloadEnd, MAC_SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putShort(mac)
        // Only the low nibble of wireValue survives buildHeader, so a value above 0xF would not
        // decode back to the same type.
        return out
    }

    /**
     * Decode a control frame from wire bytes.
     *
     * Step ordering:
     *  1. size >= MIN_FRAME_SIZE
     *  2. PacketClass == CONTROL
     *  3. key_phase wire field == 0
     *  4. reserved bits in header == 0
     *  5. reserved byte 3 == 0
     *  6. ctrl_type is a known [MsapControlType]
     *  7. mac16 verifies under MSG_TYPE_<AS|AR>[0..payload_end)
     *
     * @param frameBytes  raw wire frame.
     * @param authKeyCtrl control MAC key (16 bytes).
     * @return [ControlDecodeResult.Success] with the decoded frame, or
     *         [ControlDecodeResult.Error] with the first failing [ControlDecodeError].
     */
    fun decode(
        frameBytes: ByteArray,
        authKeyCtrl: ByteArray
    ): ControlDecodeResult {
        // Checking size before the key means a short frame reports BAD_FORMAT even when the key is
        // also wrong.
        if (frameBytes.size < MIN_FRAME_SIZE) {
            return ControlDecodeResult.Error(ControlDecodeError.BAD_FORMAT)
        }
        // A bad key length is a caller error and throws, while bad frame bytes always return an
        // Error result.
        if (authKeyCtrl.size != 16) {
            throw IllegalArgumentException("authKeyCtrl must be 16 bytes")
        }

        // Steps 2 to 6 are cheap header checks, so malformed frames are turned away before any
        // hash is computed.
        val header = frameBytes[0]
        // Step 2: PacketClass == CONTROL
        if (MsapPacketClassifier.classify(header) != PacketClass.CONTROL) {
            return ControlDecodeResult.Error(ControlDecodeError.BAD_FORMAT)
        }
        // Step 3: key_phase wire field == 0
        if (MsapPacketClassifier.extractKeyPhase(header) != 0) {
            return ControlDecodeResult.Error(ControlDecodeError.BAD_FORMAT)
        }
        // Step 4: reserved bits in header == 0
        if (MsapPacketClassifier.reservedBits(header) != 0) {
            return ControlDecodeResult.Error(ControlDecodeError.BAD_FORMAT)
        }
        // Step 5: byte 3 reserved == 0
        if (frameBytes[3] != 0.toByte()) {
            return ControlDecodeResult.Error(ControlDecodeError.BAD_FORMAT)
        }
        // Step 6: ctrl_type defined set
        val ctrlType = MsapControlType.fromWireValue(MsapPacketClassifier.extractCtrlType(header))
            ?: return ControlDecodeResult.Error(ControlDecodeError.BAD_FORMAT)

        // Step 7: MAC verify
        val payloadEnd = frameBytes.size - MAC_SIZE_BYTES
        // The tag is read from the last two bytes, so bytes 4..N-3 are never checked for zero, yet
        // their values still affect the MAC.
        val wireMac = ByteBuffer.wrap(frameBytes, payloadEnd, MAC_SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
            .short
        val expectedMac = SipHash.hash16(
            authKeyCtrl,
            macDomainFor(ctrlType) + frameBytes.copyOf(payloadEnd)
        )
        if (wireMac != expectedMac) {
            // CTRL_MAC_FAIL is only returned when every format check has passed, which keeps it
            // apart from BAD_FORMAT.
            return ControlDecodeResult.Error(ControlDecodeError.CTRL_MAC_FAIL)
        }

        return ControlDecodeResult.Success(
            MsapControlFrameV2(
                ctrlType,
                frameBytes[1],
                frameBytes[2]
            )
        )
    }

    /**
     * Pre-MAC peek at the control type of a frame.
     *
     * Only the header checks (non-empty / class / key phase / reserved bits /
     * known type) are applied; the MAC is NOT verified here, so callers must
     * treat the returned type as untrusted until [decode] succeeds.
     *
     * @return the [MsapControlType] if the peek succeeds, or `null` on any
     *         failed check.
     */
    fun parseCandidateType(frameBytes: ByteArray): MsapControlType? {
        // Only byte 0 is read, so a one-byte frame can still yield a type even though decode would
        // reject it for size.
        if (frameBytes.isEmpty()) return null
        val header = frameBytes[0]
        if (MsapPacketClassifier.classify(header) != PacketClass.CONTROL) return null
        if (MsapPacketClassifier.extractKeyPhase(header) != 0) return null
        if (MsapPacketClassifier.reservedBits(header) != 0) return null
        return MsapControlType.fromWireValue(MsapPacketClassifier.extractCtrlType(header))
    }

    /**
     * Build the wire `PacketHeader` byte for a control frame: control bit 7
     * set, ctrl_type wire value in the low nibble.
     */
    internal fun buildHeader(ctrlType: MsapControlType): Byte {
        // Setting 0x80 marks the byte as a control frame; the other high bits stay zero so
        // decode's key-phase and reserved-bit checks pass.
        return ((ctrlType.wireValue and 0x0F) or 0x80).toByte()
    }

    /** MAC domain constants. */
    private val MAC_DOMAIN_AS = byteArrayOf(0x41, 0x53) // "AS"
    private val MAC_DOMAIN_AR = byteArrayOf(0x41, 0x52) // "AR"

    /** Map ctrl_type → MAC input prefix domain tag. */
    internal fun macDomainFor(ctrlType: MsapControlType): ByteArray = when (ctrlType) {
        // Matching on the enum rather than a raw nibble means the domain always agrees with the
        // type that was written into the header.
        MsapControlType.AUD_ROTATE_ANNOUNCE -> MAC_DOMAIN_AR
        else -> MAC_DOMAIN_AS
    }
}
