/*
 * Encodes an `AUD` open request into the smallest byte layout the inputs allow, trying UUID call
 * plus UUID peer, then string call plus UUID peer, then call UUID alone. The stream byte is only
 * appended in the two peer layouts. Inputs that fit no layout yield null.
 */
package com.platform.runtime.flp

import java.nio.ByteBuffer
import java.util.UUID

/**
 * Compact `AUD`: байт типа, байт флага, затем id звонка (UUID или UTF-8 с префиксом длины),
 * необязательный UUID пира и необязательный байт токена потока.
 */
object AudioRelayOpenPayload {
    private const val PAYLOAD_TYPE_AUD: Int = 0x03

    private const val COMPACT_UUID_FLAG: Int = 0x80
    /**
     * Equals 0x81 and marks call UUID plus peer UUID, 34 bytes in total.
     */
    private const val COMPACT_UUID_WITH_PEER_FLAG: Int = COMPACT_UUID_FLAG or 0x01
    /**
     * Equals 0x83 and marks the 34-byte layout plus one trailing stream byte, 35 bytes in total.
     */
    private const val COMPACT_UUID_WITH_PEER_AND_STREAM_FLAG: Int = COMPACT_UUID_FLAG or 0x03

    /**
     * These string-call flags do not follow the 0x80-plus-bits pattern of the UUID flags, so each
     * must be matched as a whole value.
     */
    private const val STRING_CALL_WITH_PEER_FLAG: Int = 0x82
    private const val STRING_CALL_WITH_PEER_AND_STREAM_FLAG: Int = 0x84

    private const val UUID_BYTES: Int = 16

    fun buildCompactPayload(
        callId: String,
        audPeerId: String? = null,
        audSharedStreamToken: Int? = null
    ): ByteArray? {
        val normalizedCallId = callId.trim()
        if (normalizedCallId.isEmpty()) return null
        // A call id that does not parse as a UUID stays null here and can only be sent in the
        // length-prefixed UTF-8 form.
        val callUuid = runCatching { UUID.fromString(normalizedCallId) }.getOrNull()
        val peerTrim = audPeerId?.trim()
        val peerUuid = peerTrim?.let { runCatching { UUID.fromString(it) }.getOrNull() }
        // Tokens outside 1..255, such as 0 or 256, are dropped rather than rejected, so the
        // payload falls back to a layout without a stream byte.
        val streamByte = audSharedStreamToken?.takeIf { it in 1..255 }

        // Example: both ids are UUIDs and the token is 7, giving 03 83, sixteen call bytes,
        // sixteen peer bytes, then 07, 35 bytes in all.
        if (peerUuid != null && callUuid != null && streamByte != null) {
            return ByteArray(2 + UUID_BYTES * 2 + 1).also { payload ->
                payload[0] = PAYLOAD_TYPE_AUD.toByte()
                payload[1] = COMPACT_UUID_WITH_PEER_AND_STREAM_FLAG.toByte()
                val buffer = ByteBuffer.wrap(payload, 2, payload.size - 2)
                buffer.putLong(callUuid.mostSignificantBits)
                buffer.putLong(callUuid.leastSignificantBits)
                buffer.putLong(peerUuid.mostSignificantBits)
                buffer.putLong(peerUuid.leastSignificantBits)
                buffer.put(streamByte.toByte())
            }
        }

        if (peerUuid != null && callUuid != null) {
            return ByteArray(2 + UUID_BYTES * 2).also { payload ->
                payload[0] = PAYLOAD_TYPE_AUD.toByte()
                payload[1] = COMPACT_UUID_WITH_PEER_FLAG.toByte()
                val buffer = ByteBuffer.wrap(payload, 2, payload.size - 2)
                buffer.putLong(callUuid.mostSignificantBits)
                buffer.putLong(callUuid.leastSignificantBits)
                buffer.putLong(peerUuid.mostSignificantBits)
                buffer.putLong(peerUuid.leastSignificantBits)
            }
        }

        // When the peer is a UUID but the call id is not, the call id is sent as UTF-8 text after
        // a one-byte length.
        if (peerUuid != null && callUuid == null) {
            val peerBytes = normalizedCallId.toByteArray(Charsets.UTF_8)
            // The length must fit in the single unsigned prefix byte, so text longer than 255
            // bytes returns null.
            if (peerBytes.isEmpty() || peerBytes.size > 255) return null
            if (streamByte != null) {
                return ByteArray(2 + 1 + peerBytes.size + UUID_BYTES + 1).also { payload ->
                    payload[0] = PAYLOAD_TYPE_AUD.toByte()
                    payload[1] = STRING_CALL_WITH_PEER_AND_STREAM_FLAG.toByte()
                    payload[2] = peerBytes.size.toByte()
                    System.arraycopy(peerBytes, 0, payload, 3, peerBytes.size)
                    // The window is the 16 peer UUID bytes plus the one stream byte that follow
                    // the call id text.
                    val buffer = ByteBuffer.wrap(payload, 3 + peerBytes.size, 17)
                    buffer.putLong(peerUuid.mostSignificantBits)
                    buffer.putLong(peerUuid.leastSignificantBits)
                    buffer.put(streamByte.toByte())
                }
            }
            // Example: call id "abc" with a UUID peer and no token gives 2 + 1 + 3 + 16 = 22
            // bytes.
            return ByteArray(2 + 1 + peerBytes.size + UUID_BYTES).also { payload ->
                payload[0] = PAYLOAD_TYPE_AUD.toByte()
                payload[1] = STRING_CALL_WITH_PEER_FLAG.toByte()
                payload[2] = peerBytes.size.toByte()
                System.arraycopy(peerBytes, 0, payload, 3, peerBytes.size)
                val buffer = ByteBuffer.wrap(payload, 3 + peerBytes.size, UUID_BYTES)
                buffer.putLong(peerUuid.mostSignificantBits)
                buffer.putLong(peerUuid.leastSignificantBits)
            }
        }

        // A call UUID reaches here when the peer is absent or not a UUID, so that peer value is
        // silently left out.
        if (callUuid != null) {
            return ByteArray(2 + UUID_BYTES).also { payload ->
                payload[0] = PAYLOAD_TYPE_AUD.toByte()
                payload[1] = COMPACT_UUID_FLAG.toByte()
                val buffer = ByteBuffer.wrap(payload, 2, payload.size - 2)
                buffer.putLong(callUuid.mostSignificantBits)
                buffer.putLong(callUuid.leastSignificantBits)
            }
        }

        // Reached when neither the call id nor the peer is a UUID.
        return null
    }
}
